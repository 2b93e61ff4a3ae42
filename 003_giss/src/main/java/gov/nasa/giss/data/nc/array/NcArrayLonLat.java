package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.map.LonLatBounds;

/**
 * An array whose cells have longitudes and latitudes, so it can be drawn
 * on a map and looked up by position.
 */
public interface NcArrayLonLat {

	/**
	 * Returns the indices of the cell that holds the given point, in the
	 * form describeCell takes, or null if no cell holds it.
	 */
	int[] getEnclosingCell(double lon, double lat);

	/** Returns the region covered by the cells. */
	LonLatBounds getLonLatBounds();

	/** True for NaN or a latitude outside -90 to 90. */
	static boolean isBadLatitude(double lat) {
		return Double.isNaN(lat) || lat < -90.0 || lat > 90.0;
	}

	/** True if the longitude is NaN or the latitude is bad. */
	static boolean isBadLonLat(double lon, double lat) {
		return Double.isNaN(lon) || isBadLatitude(lat);
	}
}
