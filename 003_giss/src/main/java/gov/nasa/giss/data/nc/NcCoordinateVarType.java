package gov.nasa.giss.data.nc;

/**
 * What kind of coordinate a (coordinate) variable holds.
 */
public enum NcCoordinateVarType {
	LONGITUDE,
	LATITUDE,
	VERTICAL,
	NONE
}
