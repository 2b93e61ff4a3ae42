package gov.nasa.giss.panoply.cl;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.util.PanConstants;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes the settings of a plot as a command-line script in JavaScript: the datasets and
 * variables it shows, the kind of plot, the slice of each array and every plot setting, then
 * an image save. Running the script with the command-line tool makes the same plot again.
 */
public class PCLWriter {

	/** Settings written besides the preference-backed keys of PanPlotMeta. */
	private static final String[] DATA_KEYS = {
		"title.text", "subtitle.text", "footnote.left", "scale.units", "scale.min", "scale.max",
		"scale.colorbar", "lonlat.overlay.1.name"
	};

	private final PanPlotMeta pmeta_;

	public PCLWriter(PanPlotMeta pmeta) {
		pmeta_ = pmeta;
	}

	/** Writes the script to the file, replacing it. */
	public void exportCLJavaScript(File f) throws IOException {
		try (PrintWriter out = new PrintWriter(f, StandardCharsets.UTF_8)) {
			write(out, FileUtils.extractFnameRoot(f));
		}
	}

	private void write(PrintWriter out, String froot) {
		PanData data = pmeta_.getData();
		out.println("// Command-line script written by " + PanConstants.SOFTWARE + " on " + new Date() + ".");
		out.println("// It makes the plot " + quote(pmeta_.getString("title.text")) + " again.");
		out.println();

		NcArray[] arrays = data.getArrays();
		int count = data.getArrayCount();
		for (int i = 0; i < count; i++) {
			int n = i + 1;
			NcDataset ncd = arrays[i].getDataset();
			// A location that isn't a URL (dods:, for one) is written as it was opened.
			String location = (ncd.getURL() != null) ? ncd.getURL().toString() : ncd.getLongName();
			out.println("var ncdata" + n + " = openDataset ( " + quote(location) + " );");
			out.println("var ncvar" + n + " = ncdata" + n + ".getVariable ( " + quote(arrays[i].getShortName()) + " );");
			out.println();
		}

		out.println("var myplot = createPlot ( " + quote(pmeta_.getType().name()) + ", ncvar1 );");
		if (count > 1) {
			out.println("myplot.addVariable ( ncvar2 );");
			out.println("myplot.set ( \"combination\", " + quote(data.getCombinationType().name()) + " );");
		}
		out.println();

		// The slice of each array along each dimension that the plot doesn't span.
		for (int i = 0; i < count; i++) {
			for (NcDimension dim : arrays[i].getFreeDimensions()) {
				int index = data.getSlice(i, arrays[i].getDimensionId(dim));
				out.println("myplot.setSlice ( " + (i + 1) + ", " + quote(dim.getName()) + ", " + (index + 1) + " );");
			}
		}
		out.println();

		for (String key : DATA_KEYS) writeSetting(out, key);
		for (String key : PanPlotMeta.PREF_KEYS) writeSetting(out, key);
		out.println();

		out.println("myplot.saveImage ( \"PNG\", " + quote(froot + ".png") + " );");
	}

	private void writeSetting(PrintWriter out, String key) {
		String value = literal(pmeta_.get(key));
		if (value != null) out.println("myplot.set ( " + quote(key) + ", " + value + " );");
	}

	/** The value as a JavaScript literal; colour tables and overlays by name; null if none. */
	private static String literal(Object o) {
		if (o == null) return null;
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Color) return quote(String.format("#%06X", ((Color) o).getRGB() & 0xFFFFFF));
		if (o instanceof AbstractColorTable) return quote(((AbstractColorTable) o).getName());
		if (o instanceof MapOverlay) return quote(((MapOverlay) o).getName());
		return quote(o.toString());
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
