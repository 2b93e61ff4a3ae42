package gov.nasa.giss.panoply.io;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.util.PanPlotType;

/**
 * Helpers between the datasets' variables and the plots.
 */
public final class PanNcUtils {

	private PanNcUtils() {}

	/**
	 * Creates the array of a variable that can be combined into an existing plot: the array
	 * of the plot's kind. For the general 2D kinds, whose values are combined cell by cell,
	 * the variable's grid must have the size of the plot's first array.
	 *
	 * @throws NcException if the variable doesn't allow the plot's kind, or its grid differs
	 */
	public static NcArray createCompatibleArray(NcVariable ncvar, PanPlotMeta pmeta) throws NcException {
		PanPlotType ptype = pmeta.getType();
		NcArray nca = ptype.createArray(ncvar);
		NcArray first = pmeta.getData().getArray(0);
		if(ptype.isGeneral2D() && nca instanceof NcArray2D && first instanceof NcArray2D) {
			NcArray2D a = (NcArray2D)nca;
			NcArray2D b = (NcArray2D)first;
			if(a.getColumnCount()!=b.getColumnCount() || a.getRowCount()!=b.getRowCount()) {
				throw new NcException("The grid of " + ncvar.getName() + " (" + a.getColumnCount() + "\u00D7"
					+ a.getRowCount() + ") differs from the plot's (" + b.getColumnCount() + "\u00D7"
					+ b.getRowCount() + ").");
			}
		}
		return nca;
	}
}
