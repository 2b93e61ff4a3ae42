package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.AbstractAction;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

/**
 * Writes the values of the variable selected in the Sources window to a CSV file chosen in a
 * save dialog: a header line naming each dimension and the variable, then one line per value
 * with the coordinates of that value along each dimension (the coordinate variable's value,
 * or the index where the dimension has none) and the value itself. Values are read as
 * enhanced: scale and offset applied, missing values as NaN.
 */
public class PanExportCsvAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame parent_;

	public PanExportCsvAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("export-csv"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanDnVPanel dp = (PanDnVPanel)parent_.getSubpanel(PanSourcesFrame.Subpanel.DATASETS);
		NcVariable ncvar = dp.getSelectedVariable();
		PanFileUtils.exportText(parent_, "Export CSV", "csv", ncvar.getName(), "CSV file", pw -> writeCsv(ncvar, pw));
	}

	private static void writeCsv(NcVariable ncvar, PrintWriter pw) throws IOException {
		VariableDS varDS = (VariableDS)ncvar.getObject();
		NcDataset ncd = ncvar.getDataset();
		int rank = varDS.getRank();

		// the coordinate values of each dimension, if it has a 1D coordinate variable
		Array[] coords = new Array[rank];
		StringBuilder header = new StringBuilder();
		for(int d=0; d<rank; d++) {
			Dimension dim = varDS.getDimension(d);
			VariableDS cv = (dim==null) ? null : ncd.getNjCoordinateVariable(dim);
			if(cv!=null && cv.getRank()==1) coords[d] = cv.read();
			header.append(quote(dim==null ? "dim" + d : dim.getShortName())).append(',');
		}
		header.append(quote(ncvar.getName()));
		pw.println(header);

		Array values = varDS.read();
		Index idx = values.getIndex();
		long size = values.getSize();
		StringBuilder line = new StringBuilder();
		for(long i=0; i<size; i++) {
			idx.setCurrentCounter((int)i);
			int[] pos = idx.getCurrentCounter();
			line.setLength(0);
			for(int d=0; d<rank; d++) {
				if(coords[d]!=null) line.append(quote(String.valueOf(coords[d].getObject(pos[d]))));
				else line.append(pos[d]);
				line.append(',');
			}
			line.append(quote(String.valueOf(values.getObject(idx))));
			pw.println(line);
		}
	}

	/** Quotes a field that holds a comma, a quote or a line break. */
	private static String quote(String s) {
		if(s.indexOf(',')<0 && s.indexOf('"')<0 && s.indexOf('\n')<0) return s;
		return '"' + s.replace("\"", "\"\"") + '"';
	}
}
