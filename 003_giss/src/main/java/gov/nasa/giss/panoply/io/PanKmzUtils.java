/*
 * Packs a longitude-latitude plot into a KMZ zip archive holding a KML document, the map as a PNG,
 * and, when requested, a colorbar PNG. save reads three flags from the options table, derives a
 * file-name root, opens one ZipOutputStream on the target file and passes it to writeKml, writeMap
 * and writeColorbar in turn. Each writer opens one entry with putNextEntry and ends it with
 * closeEntry, so they must run one after another on the shared stream. The KML refers to the image
 * entries by that same root, so the names built in the three writers must stay in step. The stream
 * is closed in a finally block even when a writer throws.
 */
package gov.nasa.giss.panoply.io;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanScaleColorbar;
import gov.nasa.giss.panoply.util.PanKmlOption;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	Utilities for saving plots as KMZ files.
*/
public final class PanKmzUtils {

// ---------------------------------------------------------------------------

private static final Logger LOGGER;
static {
	LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
}

// ---------------------------------------------------------------------------

public static void save(final File f, final PanLonLatPlot llplot, final Hashtable<PanKmlOption, Object> options) throws IOException {
	final String fname = f.getName();
	final String lcname = fname.toLowerCase();
	// Each flag stays false when its key is absent from the options table; a value that is present
	// must be a Boolean.
	boolean knockout = false;
	boolean borderVis = false;
	boolean includeScale = false;
	if(options.containsKey(PanKmlOption.KNOCKOUT))
		knockout = ((Boolean)options.get(PanKmlOption.KNOCKOUT)).booleanValue();
	if(options.containsKey(PanKmlOption.BORDER))
		borderVis = ((Boolean)options.get(PanKmlOption.BORDER)).booleanValue();
	if(options.containsKey(PanKmlOption.COLORBAR))
		includeScale = ((Boolean)options.get(PanKmlOption.COLORBAR)).booleanValue();
	
	// For example, "My Map.kmz" gives "My Map" and then "My_Map", so the entries become
	// My_Map.kml, My_Map.png and My_Map_cbar.png. The extension test ignores case, but the cut is
	// applied to the original name, so its case is kept.
	String fnameRoot;
	if(lcname.endsWith(".kmz"))
		fnameRoot = fname.substring(0, fname.length() - 4);
	else
		fnameRoot = fname;
	fnameRoot = fnameRoot.replaceAll("\\s", "_");
	
	LOGGER.trace("create ZipOutputStream");
	// Opening the FileOutputStream creates or truncates the file before any entry is written.
	final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
	try {
	
	LOGGER.trace("writeKml");
	writeKml(fnameRoot, out, llplot, includeScale);
	LOGGER.trace("writeMap");
	writeMap(fnameRoot, out, llplot, knockout, borderVis);
	// The colorbar entry is written only under the same flag that makes writeKml add the
	// ScreenOverlay pointing at it.
	if(includeScale) {LOGGER.trace("writeColorbar"); writeColorbar(fnameRoot, out, llplot);}
	
	} finally {
	LOGGER.trace("close ZipOutputStream");
	out.close();
	}
}

// ---------------------------------------------------------------------------

private static void writeKml(final String fnameRoot, final ZipOutputStream zipstream, final PanLonLatPlot llplot, final boolean includeScale) throws IOException {
	final PanPlotMeta pmeta = llplot.getMeta();
	final String ttext = pmeta.getString("title.text");
	final String stext = pmeta.getString("subtitle.text");
	// Escaped once and reused for the fallback name and both hrefs, while the zip entry names use
	// the unescaped root.
	final String xmlRoot = escapeXml(fnameRoot);
	
	final LonLatBounds edges = llplot.getLonLatBounds();
	final ArrayList<String> kmlStrs = new ArrayList<String>();
	kmlStrs.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	kmlStrs.add("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
	kmlStrs.add("<Folder>\n");
	kmlStrs.add("<open>1</open>\n");
	kmlStrs.add("<GroundOverlay>\n");
	// The escaped title names the overlay; a null or empty title falls back to the file root.
	if(ttext != null && !ttext.isEmpty())
		kmlStrs.add("<name>" + escapeXml(ttext) + "</name>\n");
	else
		kmlStrs.add("<name>" + xmlRoot + "</name>\n");
	kmlStrs.add("<Icon>");
	kmlStrs.add("<href>" + xmlRoot + ".png</href>");
	kmlStrs.add("</Icon>\n");
	kmlStrs.add("<LatLonBox>\n");
	// Edges come from the plot's bounds and are written with Java's default number-to-text
	// conversion.
	kmlStrs.add("<west>" + edges.getWest() + "</west>\n");
	kmlStrs.add("<north>" + edges.getNorth() + "</north>\n");
	kmlStrs.add("<east>" + edges.getEast() + "</east>\n");
	kmlStrs.add("<south>" + edges.getSouth() + "</south>\n");
	kmlStrs.add("</LatLonBox>\n");
	// The subtitle goes into a CDATA section, so it is not XML-escaped, and the whole description
	// is skipped when the subtitle is null or empty.
	if(stext != null && !stext.isEmpty()) {
		kmlStrs.add("<description>\n");
		kmlStrs.add("<![CDATA[\n");
		kmlStrs.add(stext.replace("]]>", "]]]]><![CDATA[>"));	// a literal "]]>" would end the CDATA section early
		kmlStrs.add("]]>\n");
		kmlStrs.add("</description>\n");
	}
	kmlStrs.add("</GroundOverlay>\n");
	
	if(includeScale) {
		kmlStrs.add("<ScreenOverlay>\n");
		kmlStrs.add("<name>Scale</name>\n");
		kmlStrs.add("<Icon>");
		kmlStrs.add("<href>" + xmlRoot + "_cbar.png</href>");
		kmlStrs.add("</Icon>\n");
		// Pins the bottom centre of the colorbar image to the bottom centre of the screen; a size
		// of -1 keeps the image at its own dimensions.
		kmlStrs.add("<overlayXY x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\" />\n");
		kmlStrs.add("<screenXY x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\" />\n");
		kmlStrs.add("<size x=\"-1\" y=\"-1\" xunits=\"fraction\" yunits=\"fraction\" />\n");
		kmlStrs.add("</ScreenOverlay>\n");
	}
	
	kmlStrs.add("</Folder>\n");
	kmlStrs.add("</kml>\n");
	
	zipstream.putNextEntry(new ZipEntry(fnameRoot + ".kml"));
	for(final String s : kmlStrs) {
		// Each piece is encoded as UTF-8, matching the encoding declared in the XML header.
		final byte[] bytes = s.getBytes("UTF-8");
		zipstream.write(bytes, 0, bytes.length);
	}
	zipstream.closeEntry();
}

// ---------------------------------------------------------------------------

/** Escape the XML special characters of a text. */
private static String escapeXml(final String s) {
	// The ampersand is replaced first. Otherwise the entities added afterwards would be escaped
	// again, and "<" would become "&amp;lt;".
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}

// ---------------------------------------------------------------------------

private static void writeMap(final String fnameRoot, final ZipOutputStream zipstream, final PanLonLatPlot llplot, final boolean knockout, final boolean borderVis) throws IOException {
	zipstream.putNextEntry(new ZipEntry(fnameRoot + ".png"));
	// The image is encoded as PNG into memory first and then copied into the open entry in one
	// write.
	final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
	final BufferedImage img = llplot.drawKmlIconImage(knockout, borderVis);
	ImageIO.write(img, "png", bstream);
	final byte[] bytes = bstream.toByteArray();
	zipstream.write(bytes, 0, bytes.length);
	zipstream.closeEntry();
}

// ---------------------------------------------------------------------------

private static void writeColorbar(final String fnameRoot, final ZipOutputStream zipstream, final PanLonLatPlot llplot) throws IOException {
	final PanScaleColorbar cb = llplot.getColorbar();
	// With no colorbar, only a warning is logged and no entry is added to the archive.
	if(cb == null) {LOGGER.warn("Colorbar is null."); return;}

	// Opacity is forced only when the background is exactly white, and the old setting is restored
	// right after the image is captured, leaving the component as it was.
	final Color oldbg = cb.getBackground();
	final boolean oldOpaque = cb.isOpaque();
	if(oldbg.equals(Color.WHITE))
		cb.setOpaque(true);	// if bg is pure WHITE, make the colorbar opaque so the bg isn't lost to transparency
	final BufferedImage img = cb.getImage();
	cb.setOpaque(oldOpaque);

	// Uses the same in-memory PNG encoding as writeMap, under the name the KML ScreenOverlay
	// refers to.
	zipstream.putNextEntry(new ZipEntry(fnameRoot + "_cbar.png"));
	final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
	ImageIO.write(img, "png", bstream);
	final byte[] bytes = bstream.toByteArray();
	zipstream.write(bytes, 0, bytes.length);
	zipstream.closeEntry();
}

// ---------------------------------------------------------------------------

private PanKmzUtils() {}

// ---------------------------------------------------------------------------

}
