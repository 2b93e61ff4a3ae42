package gov.nasa.giss.data.nc;

/**
 * What the values along an axis stand for.
 */
public enum NcAxisType {
	LON,
	LAT,
	GEOX,
	GEOY,
	TIME,
	OTHER
}
