package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;

/**
 * Time-Y data: time along x against latitude along y.
 */
public class PanDataTimeLat extends PanDataTimeY
{
	public PanDataTimeLat(NcArray nca, int gridWidth, int gridHeight)
	{
		super(nca, gridWidth, gridHeight);
	}
}
