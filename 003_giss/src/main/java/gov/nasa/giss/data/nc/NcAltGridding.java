package gov.nasa.giss.data.nc;

/**
 * Horizontal griddings other than a plain lon-lat grid: map projections
 * named by a CF grid mapping, and alternative lon-lat layouts.
 */
public enum NcAltGridding {
	// Alternative lon-lat layouts
	CUBED_SPHERE_SIMPLE,
	CUBED_SPHERE_CAM_SE,
	AUXILIARY_2D,
	AUXILIARY_3D,
	ROTATED_POLE,
	REDUCED_1,
	REDUCED_2,
	REDUCED_ISCCP,

	// CF grid mappings
	ALBERS_CONIC,
	AZIM_EQUAL_AREA,
	AZIM_EQUIDISTANT,
	CYL_EQUAL_AREA,
	GEOSTATIONARY,
	LAMBERT_CONFORMAL,
	MERCATOR,
	MSG_NAV,
	SINUSOIDAL,
	STEREOGRAPHIC,
	TRANSVERSE_MERCATOR,
	UTM
}
