package gov.nasa.giss.panoply.io;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.plot.PanPlotMeta;

/**
 * Helpers between the datasets' variables and the plots.
 */
public final class PanNcUtils {

	private PanNcUtils() {}

	/**
	 * Creates the array of a variable that can be combined into an existing plot: the array
	 * of the plot's kind.
	 *
	 * @throws NcException if the variable doesn't allow the plot's kind
	 */
	public static NcArray createCompatibleArray(NcVariable ncvar, PanPlotMeta pmeta) throws NcException {
		return pmeta.getType().createArray(ncvar);
	}
}
