package gov.nasa.giss.graphics.filter;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Turns a mask image into a one-colour overlay. A source pixel belongs to the mask when it is
 * mostly opaque and dark (black land on a white or transparent sea, say); those pixels become the
 * mask colour and all others become fully transparent. Inverting swaps the two sets, so the
 * colour then covers what the mask leaves open.
 */
public class MaskFilter extends RGBImageFilter
{
	/** Pixels at or below this brightness (0-255) count as dark. */
	private static final int DARK_LIMIT = 127;

	/** Pixels with an alpha below this count as transparent, whatever their colour. */
	private static final int ALPHA_LIMIT = 128;

	private final int maskRgb_;
	private final boolean inverted_;

	public MaskFilter(Color color, boolean inverted)
	{
		maskRgb_ = color.getRGB();
		inverted_ = inverted;
		// The result depends on the pixel value only, so the filter can work on a colour model's
		// table directly.
		canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		boolean masked = isMasked(rgb);
		if (inverted_) masked = !masked;
		return masked ? maskRgb_ : 0;
	}

	/** True when the pixel is opaque enough and dark enough to belong to the mask. */
	private static boolean isMasked(int argb)
	{
		int a = (argb >>> 24) & 0xff;
		if (a < ALPHA_LIMIT) return false;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		// Integer luma weights (0.299, 0.587, 0.114) scaled to 1000.
		int brightness = (299 * r + 587 * g + 114 * b) / 1000;
		return brightness <= DARK_LIMIT;
	}
}
