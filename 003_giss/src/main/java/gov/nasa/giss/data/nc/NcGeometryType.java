package gov.nasa.giss.data.nc;

import ucar.nc2.constants.CF;

/**
 * Discrete sampling geometry of a dataset, from the CF global attribute featureType.
 */
public enum NcGeometryType {
	POINT,
	TIME_SERIES,
	PROFILE,
	TIME_SERIES_PROFILE,
	TRAJECTORY,
	TRAJECTORY_PROFILE;

	/** Returns the geometry for a CF feature type, or null for none. */
	static NcGeometryType valueOf(CF.FeatureType ft) {
		if (ft == null) {
			return null;
		}
		switch (ft) {
			case point:
				return POINT;
			case timeSeries:
				return TIME_SERIES;
			case profile:
				return PROFILE;
			case timeSeriesProfile:
				return TIME_SERIES_PROFILE;
			case trajectory:
				return TRAJECTORY;
			case trajectoryProfile:
				return TRAJECTORY_PROFILE;
			default:
				return null;
		}
	}
}
