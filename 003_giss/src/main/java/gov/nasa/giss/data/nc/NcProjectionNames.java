package gov.nasa.giss.data.nc;

/**
 * Names of important map/grid projections according to the CF spec and other
 * sources.
 */
public final class NcProjectionNames
    {
    /** CF compliant name for simple lat-lon projection. */
    public static final String PROJ_SIMPLE_LON_LAT = "latitude_longitude";

    /** Albers conical equal area projection. */
    public static final String PROJ_ALBERS_CONIC_1 = "albers_equal_area_conic";
    /** Alternative name for albers conical projection. */
    public static final String PROJ_ALBERS_CONIC_2 = "albers_conical_equal_area";

    /** Azimuthal equal area projection. */
    public static final String PROJ_AZIM_EQUAL_AREA_1 = "azimuthal_equal_area";
    /** Alternative name for azimuthal equal area projection. */
    public static final String PROJ_AZIM_EQUAL_AREA_2 = "lambert_azimuthal_equal_area";

    /** Azimuthal equidistant projection. */
    public static final String PROJ_AZIM_EQUIDISTANT = "azimuthal_equidistant";

    /** Cylindrical equal area projection. */
    public static final String PROJ_CYL_EQUAL_AREA_1 = "cylindrical_equal_area";
    /** Alternate name for cylindrical equal area projection. */
    public static final String PROJ_CYL_EQUAL_AREA_2 = "lambert_cylindrical_equal_area";

    /** Geostationary projection. */
    public static final String PROJ_GEOSTATIONARY = "geostationary";
    /** Lambert conformal conic projection. */
    public static final String PROJ_LAMBERT_CONF_CONIC = "lambert_conformal_conic";

    /** Mercator projection. */
    public static final String PROJ_MERCATOR = "mercator";

    /** Meteosat MSG projection. */
    public static final String PROJ_MSG_NAVIGATION = "MSGnavigation";

    /** Polar stereographic projection. */
    public static final String PROJ_POLAR_STEREOGRAPHIC = "polar_stereographic";

    /** Rotated latitude/longitude, tilted polar grid. */
    public static final String PROJ_ROTATED_POLE_1 = "rotated_pole";

    /** Alternative name for rotated pole. */
    public static final String PROJ_ROTATED_POLE_2 = "rotated_latitude_longitude";
    /** Yet another name for rotated pole. */
    public static final String PROJ_ROTATED_POLE_3 = "rotated_latlon_grib";

    /** The sinusoidal projection. */
    public static final String PROJ_SINUSOIDAL = "sinusoidal";

    /** Stereographic projection. */
    public static final String PROJ_STEREOGRAPHIC = "stereographic";

    /** Transverse Mercator projection. */
    public static final String PROJ_TRANSVERSE_MERCATOR = "transverse_mercator";

    /** Universal Transverse Mercator projection. */
    public static final String PROJ_UTM = "universal_transverse_mercator";
    }
