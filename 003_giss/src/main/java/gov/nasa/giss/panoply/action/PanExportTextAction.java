package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.swing.AbstractAction;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.dataset.VariableDS;

/**
 * Writes the values of the variable selected in the Sources window as plain text to a file
 * chosen in a save dialog: a few lines naming the variable, its long name, units and shape,
 * then the values laid out as the array is, one row per line along the last dimension,
 * tab-separated. A variable of more than two dimensions is written as its 2D slices (the
 * last two dimensions), each after a line giving the slice's indices.
 */
public class PanExportTextAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame parent_;

	public PanExportTextAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("export-text"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanDnVPanel dp = (PanDnVPanel)parent_.getSubpanel(PanSourcesFrame.Subpanel.DATASETS);
		NcVariable ncvar = dp.getSelectedVariable();
		PanFileUtils.exportText(parent_, "Export Text", "txt", ncvar.getName(), "Text file", pw -> writeText(ncvar, pw));
	}

	private static void writeText(NcVariable ncvar, PrintWriter pw) throws IOException {
		VariableDS varDS = (VariableDS)ncvar.getObject();
		int[] shape = varDS.getShape();
		int rank = shape.length;

		pw.println("Variable: " + ncvar.getName());
		pw.println("Long name: " + NcVarUtils.getLongName(varDS));
		String units = varDS.getUnitsString();
		pw.println("Units: " + ((units==null) ? "" : units));
		pw.println("Shape: " + Arrays.toString(shape) + " " + varDS.getDimensionsString());
		pw.println();

		Array values = varDS.read();
		Index idx = values.getIndex();
		int cols = (rank==0) ? 1 : shape[rank-1];
		long size = values.getSize();
		int rowsPerSlice = (rank<2) ? 1 : shape[rank-2];
		StringBuilder line = new StringBuilder();
		for(long i=0; i<size; i+=cols) {
			idx.setCurrentCounter((int)i);
			int[] pos = idx.getCurrentCounter();
			if(rank>2 && (i/cols) % rowsPerSlice == 0) {
				StringBuilder sl = new StringBuilder("[");
				for(int d=0; d<rank-2; d++) sl.append(pos[d]).append(", ");
				pw.println(sl.append(":, :]"));
			}
			line.setLength(0);
			for(int c=0; c<cols; c++) {
				idx.setCurrentCounter((int)(i+c));
				if(c>0) line.append('\t');
				line.append(values.getObject(idx));
			}
			pw.println(line);
			if(rank>2 && (i/cols) % rowsPerSlice == rowsPerSlice-1) pw.println();
		}
	}
}
