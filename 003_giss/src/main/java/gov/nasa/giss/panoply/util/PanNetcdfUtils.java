/*
 * Sets up the NetCDF library once at startup from a table of boolean options and keeps unit
 * alternatives in step with user preferences. initNetcdf first decides whether this is a desktop
 * session, meaning neither server mode nor headless. It then sets up the HTTP client, the cache,
 * GRIB handling, the nj22 config file and the unit alternatives, in that order. Cache, GRIB and
 * config failures are logged and skipped, so the later steps still run. updateAltUnits can also be
 * called on its own to resync units after preferences change.
 */
package gov.nasa.giss.panoply.util;

import gov.nasa.giss.data.nc.NcConfig;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.panoply.authentication.PanAuthenticationManager;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.util.PlatformUtils;

import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grab bag of utilities for Netcdf
 */
public final class PanNetcdfUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Option keys for initNetcdf; each key that is present must map to a Boolean.
     */
    public enum Key {
        DEVO_MODE("DevoMode"),
        HEADLESS("Headless"),
        SERVER_MODE("ServerMode"),
        GRIB_STRICT("GribStrict");

        private Key(String value) {}
    }

    /**
     * Customize and initialize the NC settings
     * @param opts - customization options
     */
    public static synchronized void initNetcdf(Hashtable<Key, Object> opts) {
        // The method is synchronized, so concurrent calls run one at a time. opts must not be
        // null, and a key mapped to null or to a non-Boolean fails when it is cast or unboxed.
        LOGGER.trace("Customizing NC settings");

        if (opts.containsKey(Key.DEVO_MODE) && (Boolean) opts.get(Key.DEVO_MODE))
            NcConfig.setDevoMode();

        // Check these options
        boolean serverMode = opts.containsKey(Key.SERVER_MODE) && (Boolean) opts.get(Key.SERVER_MODE);
        // Headless holds if the option says so or if the platform reports no display, so leaving
        // out the key never forces a desktop session on a headless system.
        boolean headless = (opts.containsKey(Key.HEADLESS) && (Boolean) opts.get(Key.HEADLESS))
                            || PlatformUtils.isHeadless();

        boolean isDesktop = (!serverMode && !headless);

        // Only use the authentication manager in desktop mode
        PanAuthenticationManager pam = isDesktop ? new PanAuthenticationManager() : null;
        // Passes null as the authentication manager whenever the session is not a desktop one.
        NcConfig.initHttpClient(PanUtils.getUserAgent(), pam);

        // Initialize cache settings before any code that accesses files,
        // such as, reading nj22config
        try {
            NcConfig.initCache("Panoply", "gov.nasa.giss.Panoply");
        } catch (Exception exc) {
            LOGGER.warn("Unable to access cache directory.");
            LOGGER.debug("There could be errors if you are working with GRIB data or remote");
            LOGGER.debug("data and your process does not have write access to disk.");
        }

        // An explicit GRIB_STRICT option takes precedence over the files:grib.strict preference;
        // both branches assign, so the initial true is always replaced.
        boolean gribStrict = true;
        if (opts.containsKey(Key.GRIB_STRICT)) {
            gribStrict = ((Boolean) opts.get(Key.GRIB_STRICT)).booleanValue();
        } else {
            PanPreferences prefs = PanPreferences.getSharedInstance();
            gribStrict = prefs.getBoolean("files:grib.strict");
        }

        try {
            NcConfig.initGribHandling(gribStrict);
        } catch (Exception exc) {
            LOGGER.warn("Unable to initialize GRIB handling.");
            LOGGER.debug("There could be errors if you are working with GRIB data and your");
            LOGGER.debug("process does not have write access to disk.");
        }

        // Read in nj22 config settings only in desktop mode.
        if (isDesktop) {
            try {
                // A failure here only logs a warning, and startup goes on to the unit
                // alternatives.
                NcConfig.readNj22Config();
            } catch (Exception exc) {
                LOGGER.warn("Unable to read nj22config file.");
            }
        }

        // If we're running in desktop mode, sync alternative
        // NetcdfUnits & enable if defined in preferences.
        if (isDesktop)
            updateAltUnits();
    }
    
    /**
     * Turns alternatives on, then for each of three units adds or removes its alternative name to
     * match its preference. Calling it again after a preference changes brings the mapping up to
     * date. For example, with units:c_is_celsius false, C loses any celsius alternative.
     */
    public static void updateAltUnits() {
        PanPreferences prefs = PanPreferences.getSharedInstance();

        NcUnitUtils.setAltEnabled(true);
        if (prefs.getBoolean("units:c_is_celsius"))
            NcUnitUtils.addAlternative("C", "celsius");
        else
            NcUnitUtils.removeAlternative("C");

        if (prefs.getBoolean("units:mb_is_millibar"))
            NcUnitUtils.addAlternative("mb", "millibar");
        else
            NcUnitUtils.removeAlternative("mb");

        if (prefs.getBoolean("units:fraction_is_percent"))
            NcUnitUtils.addAlternative("fraction", "percent");
        else
            NcUnitUtils.removeAlternative("fraction");
    }

    /**
     * Can't instantiate this class
     */
    private PanNetcdfUtils() {
    }

}
