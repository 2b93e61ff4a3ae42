package gov.nasa.giss.img;

import gov.nasa.giss.graphics.GPrintable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Saves printable things and images as GIF, JPEG, PNG and TIFF files through javax.imageio.
 */
public final class ImageUtils {

	private static final float DEFAULT_JPEG_QUALITY = 0.9f;

	private ImageUtils() {}

	public static boolean saveAsGif(File f, GPrintable p) throws IOException {
		write(writer("gif"), f, new IIOImage(render(p, BufferedImage.TYPE_INT_RGB), null, null), null);
		return true;
	}

	public static boolean saveAsJpeg(File f, GPrintable p) throws IOException {
		saveAsJpeg(f, render(p, BufferedImage.TYPE_INT_RGB), DEFAULT_JPEG_QUALITY);
		return true;
	}

	public static boolean saveAsPng(File f, GPrintable p) throws IOException {
		saveAsPng(f, render(p, BufferedImage.TYPE_INT_ARGB));
		return true;
	}

	public static boolean saveAsTiff(File f, GPrintable p, String software) throws IOException {
		saveAsTiff(f, render(p, BufferedImage.TYPE_INT_RGB), software);
		return true;
	}

	public static void saveAsPng(File f, BufferedImage img) throws IOException {
		write(writer("png"), f, new IIOImage(img, null, null), null);
	}

	/**
	 * @param img an image without alpha, which JPEG can't hold
	 * @param quality from 0 (smallest file) to 1 (best image)
	 */
	public static void saveAsJpeg(File f, BufferedImage img, float quality) throws IOException {
		ImageWriter writer = writer("jpeg");
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		write(writer, f, new IIOImage(img, null, null), param);
	}

	/** Writes a TIFF whose Software tag names the program that made it. */
	public static void saveAsTiff(File f, BufferedImage img, String software) throws IOException {
		ImageWriter writer = writer("tiff");
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
		TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_SOFTWARE);
		dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[] { software }));
		write(writer, f, new IIOImage(img, null, dir.getAsMetadata()), param);
	}

	/** Draws the printable at its size into a new image of the type, on white where it is opaque. */
	private static BufferedImage render(GPrintable p, int type) {
		Dimension size = p.getSize();
		BufferedImage img = new BufferedImage(size.width, size.height, type);
		Graphics2D g2d = img.createGraphics();
		if (type == BufferedImage.TYPE_INT_RGB) {
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, size.width, size.height);
		}
		p.paint(g2d);
		g2d.dispose();
		return img;
	}

	private static ImageWriter writer(String format) throws IOException {
		Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(format);
		if (!it.hasNext()) throw new IOException("No " + format + " writer.");
		return it.next();
	}

	private static void write(ImageWriter writer, File f, IIOImage image, ImageWriteParam param) throws IOException {
		f.delete();
		// Opened here, not by ImageIO, so that a failure names its cause (a missing folder, no permission).
		try (ImageOutputStream out = new FileImageOutputStream(f)) {
			writer.setOutput(out);
			writer.write(null, image, param);
		} finally {
			writer.dispose();
		}
	}
}
