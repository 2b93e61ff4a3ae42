package gov.nasa.giss.panoply.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * One line of text of a plot (title, subtitle, footnote), drawn inside the label's bounds with
 * the given horizontal alignment and vertically centred. Text wider than the bounds is drawn in
 * a smaller font so that it fits.
 */
public class PanPlotLabel extends PanPlotPiece
{
	/** Where the text sits across the label's width. */
	public static enum HAlignment {LEFT, CENTER, RIGHT}

	/** Family of the labels' font. */
	public static final String FONT_FAMILY = Font.SANS_SERIF;

	private String text_;
	private float fontSize_ = 12f;
	private final HAlignment align_;

	public PanPlotLabel(PanPlotMeta pmeta, String text)
	{
		this(pmeta, text, HAlignment.CENTER);
	}

	public PanPlotLabel(PanPlotMeta pmeta, String text, HAlignment align)
	{
		super(pmeta);
		text_ = text;
		align_ = align;
	}

	public void setText(String text)
	{
		text_ = text;
	}

	/** Returns the text as last set. */
	public String getText()
	{
		return text_;
	}

	/** Sets the font size in points (pixels on screen). */
	public void setFontSize(float size)
	{
		fontSize_ = size;
	}

	/** Returns the font the text is drawn in before any shrinking to fit. */
	public Font getLabelFont()
	{
		return new Font(FONT_FAMILY, Font.PLAIN, 1).deriveFont(fontSize_);
	}

	@Override
	protected void paintPiece(Graphics2D g2d)
	{
		String text = getText();
		if (text == null || text.isEmpty() || getWidth() <= 0 || getHeight() <= 0) return;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font font = getLabelFont();
		FontMetrics fm = g2d.getFontMetrics(font);
		int tw = fm.stringWidth(text);
		if (tw > getWidth()) {
			font = font.deriveFont(fontSize_ * getWidth() / tw);
			fm = g2d.getFontMetrics(font);
			tw = fm.stringWidth(text);
		}
		int x;
		switch (align_) {
			case LEFT:
				x = 0;
				break;
			case RIGHT:
				x = getWidth() - tw;
				break;
			default:
				x = (getWidth() - tw) / 2;
				break;
		}
		int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
		g2d.setFont(font);
		g2d.setColor(Color.BLACK);
		g2d.drawString(text, x, y);
	}
}
