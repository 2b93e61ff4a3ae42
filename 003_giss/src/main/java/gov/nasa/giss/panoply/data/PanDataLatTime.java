package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;

/**
 * X-time data: latitude along x (north at the left) against time along y.
 */
public class PanDataLatTime extends PanDataXTime
{
	public PanDataLatTime(NcArray nca, int gridWidth, int gridHeight)
	{
		super(nca, gridWidth, gridHeight);
	}
}
