package gov.nasa.giss.panoply.io;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import gov.nasa.giss.graphics.GPrintable;
import gov.nasa.giss.graphics.PaperSize;
import gov.nasa.giss.graphics.ps.PsDocument;
import gov.nasa.giss.graphics.ps.PsWriter;
import gov.nasa.giss.img.ImageUtils;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanDisplayFrame;
import gov.nasa.giss.panoply.util.PanConstants;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
    Utilities for saving plots as various image formats.
*/
public final class PanImageUtils {

// ---------------------------------------------------------------------------

private static final Logger LOGGER;
static {
	// The logger is keyed to this class.
	LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
}

// ---------------------------------------------------------------------------

private static final String DOT_GIF = ".gif";
private static final String DOT_JPG = ".jpg";
private static final String DOT_JPEG = ".jpeg";
private static final String DOT_PDF = ".pdf";
private static final String DOT_PNG = ".png";
private static final String DOT_PS = ".ps";
private static final String DOT_TIF = ".tif";
private static final String DOT_TIFF = ".tiff";

private static final Object SAVE_LOCK = new Object();
	
// ---------------------------------------------------------------------------

/** Save a plot to an image file.
    @param f new file of the image
    @param df plot display to save
    @return true if successful
*/
public static boolean saveImage(final File f, final PanDisplayFrame df) {
	return saveImage(f, df.getPrintable(), df);
}

// ---------------------------------------------------------------------------

/** Save a plot to an image file.
    @param f new file of the image
    @param plot the plot to save
    @param listener the parent window, used for positioning error messages
    @return true if successful, false otherwise
*/
public static boolean saveImage(final File f, final GPrintable plot, final PanDisplayFrame listener) {

	try {
		final String lcname = f.getName().toLowerCase();
		// Extensions are matched case-insensitively, so "PLOT.PNG" is saved as PNG.
		if(lcname.endsWith(DOT_GIF))
			return ImageUtils.saveAsGif(f, plot);
		if(lcname.endsWith(DOT_JPG) || lcname.endsWith(DOT_JPEG))
			return ImageUtils.saveAsJpeg(f, plot);
		if(lcname.endsWith(DOT_PNG))
			return ImageUtils.saveAsPng(f, plot);
		if(lcname.endsWith(DOT_TIF) || lcname.endsWith(DOT_TIFF))
			return ImageUtils.saveAsTiff(f, plot, PanConstants.SOFTWARE);
		if(lcname.endsWith(DOT_PDF))
			return saveAsPdf(f, plot);
		if(lcname.endsWith(DOT_PS))
			return saveAsPs(f, plot);
		// An unrecognized extension goes through the same catch as a failed save, so it is logged,
		// reported and returns false.
		throw new RuntimeException("Unknown extension.");
	}
	catch(final Exception exc) {
		LOGGER.error("Could not save image to a file.");
		if(LOGGER.isTraceEnabled())
			exc.printStackTrace();
		// Without a listener the failure is only logged, and no dialog is shown.
		if(listener != null)
			GuiUtils.showSlowMessage(listener, "Save Error", "Unable to save image. " + exc.toString());
	}

	return false;
}

// ---------------------------------------------------------------------------

/** Save a printable thing as a PDF file.
    @param f the file
    @param plot the printable thing
    @throws IOException when usual I/O problems occur
    @return true if successful
*/
public static boolean saveAsPdf(final File f, final GPrintable plot) throws IOException {

	final PanPreferences prefs = PanPreferences.getSharedInstance();
	final boolean fullyVectorized = prefs.getBoolean("files:save.pspdf.vectorized");
	final String paperSize = prefs.getString("files:save.pspdf.paper");

	return saveAsPdf(f, plot, fullyVectorized, PaperSize.matching(paperSize));
}

// ---------------------------------------------------------------------------

/** Save a printable thing as a PDF file.
*/
public static boolean saveAsPdf(final File f, final GPrintable plot, final boolean fullyVectorized, final String paperSize) throws IOException {

	return saveAsPdf(f, plot, fullyVectorized, PaperSize.matching(paperSize));
}

// ---------------------------------------------------------------------------

/** Save a printable thing as a PDF file.
    @param f PDF file to create
    @param plot printable thing
    @param fullyVectorized if true, fully vectorize. Text and geometry will be vector
    @param psize paper size
    @throws IOException when usual I/O problems occur
    @return true if successful
*/
public static synchronized boolean saveAsPdf(final File f, final GPrintable plot, final boolean fullyVectorized, final PaperSize psize) throws IOException {

	// PDF and PS saves share this lock, so only one export of either kind runs at a time.
	synchronized(SAVE_LOCK) {

	LOGGER.trace("vectorized {}", fullyVectorized);

	Dimension plotSize = plot.getSize();

	// A null paper size falls back to Letter.
	PaperSize paperSize = (psize == null) ? PaperSize.LETTER : psize;
	float ww = paperSize.widthPts();
	float hh = paperSize.heightPts();

	// A landscape plot on portrait paper swaps the page dimensions. For example, Letter at 612 x
	// 792 points with a 1000 x 600 plot becomes a 792 x 612 page.
	if(plotSize.width > plotSize.height && hh > ww) {
		final float tmp = ww;
		ww = hh;
		hh = tmp;
	}

	// The scale only ever shrinks the plot to fit the page and never enlarges it. For the 1000 x
	// 600 plot on a 792 x 612 page, scaleX is 0.792 and scaleY is 1, so the scale is 0.792.
	final float scaleX = (plotSize.width > ww) ? ww/plotSize.width : 1f;
	final float scaleY = (plotSize.height > hh) ? hh/plotSize.height : 1f;
	final float scale = MathUtils.min(1f, scaleY, scaleX);

	final PDDocument document = new PDDocument();
	final PDPage page = new PDPage(new PDRectangle(ww, hh));
	document.addPage(page);

	try {
		// The plot is drawn in its own pixel units and clipped to its bounds. Fitting to the page
		// happens later through the matrix.
		final PdfBoxGraphics2D g2d = new PdfBoxGraphics2D(document, plotSize.width, plotSize.height);
		g2d.setClip(0, 0, plotSize.width, plotSize.height);
		// print gives full vector output, while paint uses the normal rendering path.
		if(fullyVectorized) plot.print(g2d); else plot.paint(g2d);

		// The form object is only complete after dispose, so this must come before getXFormObject.
		g2d.dispose();
		final PDFormXObject xform = g2d.getXFormObject();

		final PDPageContentStream cs = new PDPageContentStream(document, page);
		// Scales the plot-sized form and centers it on the page. In the example above, the x
		// offset is 0.5*(792 - 792) = 0 and the y offset is 0.5*(612 - 475.2) = 68.4 points.
		final Matrix m = new Matrix(scale, 0f, 0f, scale, 0.5f*(ww - scale*plotSize.width), 0.5f*(hh - scale*plotSize.height));
		cs.transform(m);
		cs.drawForm(xform);
		cs.close();

		document.save(f);
		document.close();
	}
	catch(final Exception exc) {
		LOGGER.error("Unable to save image as PDF.");
		if(LOGGER.isTraceEnabled())
			exc.printStackTrace();
		if(document != null)
			document.close();
		throw exc;
	}

	return true;

	} // sync(SAVE_LOCK)
}

// ---------------------------------------------------------------------------

/** Save a printable thing as a Postscript file.
    @param f PS file to create
    @param plot printable thing
    @throws IOException when usual I/O problems occur
    @return true if successful
*/
public static boolean saveAsPs(File f, GPrintable plot) throws IOException {

	final PanPreferences prefs = PanPreferences.getSharedInstance();
	final boolean fullyVectorized = prefs.getBoolean("files:save.pspdf.vectorized");
	final String paperSize = prefs.getString("files:save.pspdf.paper");

	return saveAsPs(f, plot, fullyVectorized, PaperSize.matching(paperSize));
}

// ---------------------------------------------------------------------------

/** Save a printable thing as a Postscript file.
    @param f PS file to create
    @param plot printable thing
    @param fullyVectorized if true, create vector graphics; otherwise, bitmaps will be used
    @param paperSize name of the paper size -- landscape mode if the plot is wider than it is tall
    @throws IOException when usual I/O problems occur
    @return true if successful
*/
public static boolean saveAsPs(File f, GPrintable plot, boolean fullyVectorized, String paperSize) throws IOException {

	return saveAsPs(f, plot, fullyVectorized, PaperSize.matching(paperSize));
}

// ---------------------------------------------------------------------------

/** Save a printable thing as a Postscript file.
    @param f PS file to create
    @param plot printable thing
    @param fullyVectorized if true, all the graphics should be vectors
    @param psize paper size
    @throws IOException when usual I/O problems occur
    @return true if successful
*/
public static boolean saveAsPs(final File f, final GPrintable plot, final boolean fullyVectorized, final PaperSize psize) throws IOException {

	synchronized(SAVE_LOCK) {

	final Dimension plotSize = plot.getSize();

	final PaperSize paperSize = (psize == null) ? PaperSize.LETTER : psize;
	float ww = paperSize.widthPts();
	float hh = paperSize.heightPts();

	if(plotSize.width > plotSize.height && hh > ww) {
		final float tmp = ww;
		ww = hh;
		hh = tmp;
	}

	final float scaleX = (plotSize.width > ww) ? ww/plotSize.width : 1f;
	final float scaleY = (plotSize.height > hh) ? hh/plotSize.height : 1f;
	final float scale = Math.min(1f, Math.min(scaleY, scaleX));

	// The PS document takes whole points, so the page size is rounded.
	final Dimension docsize = new Dimension(Math.round(ww), Math.round(hh));
	PsDocument document = null;

	try {
		document = new PsDocument(docsize);
		document.setTitle(PanConstants.SOFTWARE);
		// The writer attaches itself to the document and needs no reference here.
		new PsWriter(document, f);				// the writer is created so the document gets written to the file
		document.open();
		final Graphics2D g2d = document.createGraphics(true);

		// The translation is applied before the scale, so the centering offsets stay in page
		// points and are not scaled.
		g2d.translate(0.5f*(ww - scale*plotSize.width), 0.5f*(hh - scale*plotSize.height));
		g2d.scale(scale, scale);
		if(fullyVectorized) plot.print(g2d); else plot.paint(g2d);

		g2d.dispose();
		document.close();
	}
	catch(final Exception exc) {
		LOGGER.error("Unable to save image as PS.");
		if(LOGGER.isTraceEnabled())
			exc.printStackTrace();
		throw exc;
	}

	return true;

	} // sync(SAVE_LOCK)
}

// ---------------------------------------------------------------------------

private PanImageUtils() {
}

// ==========================================================================

}
