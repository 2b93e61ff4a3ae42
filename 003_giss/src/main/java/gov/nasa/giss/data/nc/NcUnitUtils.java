package gov.nasa.giss.data.nc;

import java.lang.invoke.MethodHandles;
import java.util.Hashtable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.units.Unit;
import ucar.units.UnitFormat;
import ucar.units.UnitFormatManager;

/**
 * A collection of little odds-and-ends utility methods or sometimes just
 * accessors to units-specific parts of UDUNITS.
 * <p>
 * Class also facilitates management of units alternative spellings to
 * satisfactory units. This class provides services for an application scope (NC Library
 * Units support system) and is not dataset-specific. The flip side is that
 * AltUnitsStr values should probably be fairly unique.
 * <p>
 * All units methods are STATIC.
 * <p>
 * Handling of alternative units strings is DISABLED by default. It can be
 * changed to enabled at any time by running setAltEnabled(true). Between
 * enable/disable cycles, the alternatives set is kept intact and can only
 * be managed by adding or removing search-replace pairs. See the addAlternative
 * and removeAlternative methods for details.
 */
public final class NcUnitUtils
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final UnitFormat FORMATTER = UnitFormatManager.instance();
    private static boolean altEnabled_;
    /**
     * This table is static and shared by every dataset, so an alternative added for one file
     * applies to all parsing while handling is enabled. Hashtable synchronizes each get, put and
     * remove on its own.
     */
    private static Hashtable<String, String> alternatives_ = new Hashtable<>(5);


    /**
     * Check for alternative unit handling being enabled.
     * @return current enabled state of things.
     */
    public static boolean isAltEnabled()
        { return altEnabled_; }


    /**
     * Enables or disables the alternative units string handling mechanism.
     *
     * @param enabled the new state for detection and replacement.
     */
    public static void setAltEnabled(boolean enabled)
        {
        LOGGER.trace("{}", enabled);
        altEnabled_ = enabled;
        }


    /**
     * Convert a units string to a Unit object, through the UDUNITS
     * unit format parser. This method is more of a convenience wrapper
     * around the UnitFormatManager stuff than anything. This code actually
     * parses a unit string and returns the newly created Unit object.
     *
     *
     * @param unitsStr the units string to parse.
     * @return the new udunits Unit object created from it
     * @throws NcException if the unit string could not be parsed.
     */
    public static Unit parse(String unitsStr)
    throws NcException
        {
        // Null, empty, and "nounits" in any letter case return null rather than a Unit, so callers
        // must treat null as "no units".
        if (unitsStr == null || unitsStr.isEmpty()) return null;
        if ("nounits".equals(unitsStr.toLowerCase())) return null;
        String xunitsStr = unitsStr;
        if (altEnabled_)
            {
            // Lookup is an exact, case-sensitive match on the whole string, with no substring
            // replacement. While handling is disabled, stored pairs are kept but ignored.
            String goodUnitStr = alternatives_.get(unitsStr);
            if (goodUnitStr != null)
                {
                LOGGER.trace("replace {} with {}", xunitsStr, goodUnitStr);
                xunitsStr = goodUnitStr;
                }
            }
        try
            {
            return FORMATTER.parse(xunitsStr);
            }
        catch (Exception exc)
            {
            LOGGER.debug("Could not parse unit string {}", xunitsStr);
            // A parse failure surfaces as NcException carrying only the text of the underlying
            // exception.
            throw new NcException(exc.toString());
            }
        }


    /**
    * Method to add a string to the handled alternate unit strings.
    *
    * @param altStr the alternative string to replace
    * @param forStr the "for" string to use in its place.
    */
    public static void addAlternative(String altStr, String forStr)
        {
        Objects.requireNonNull(altStr, "Alternative units string cannot be null.");
        Objects.requireNonNull(forStr, "UDUNITS compatible string cannot be null.");
        // -- early detection --
        try
            { FORMATTER.parse(forStr); }
        catch (Exception exc) { throw new NcException(exc.toString()); }

        LOGGER.trace("{}, {}", altStr, forStr);
        // A second add for the same altStr replaces the earlier mapping.
        alternatives_.put(altStr, forStr);
        }


   /**
    * Removes an alternative already specified in the list.
    *
    * @param altStr the alternative string to be removed.
    * @return the previous replacement string, if any.
    */
    public static String removeAlternative(String altStr)
        {
        return alternatives_.remove(altStr);
        }


    /**
     * Tests if the given unit string matches the default set of success strings
     * for degrees east unit strings.
     *
     * @param unitsStr a units string. null/empty strings will always fail
     * @return true if the string is one of the recognized spellings of
     *         degrees east.
     */
     public static boolean isDegreesEast(String unitsStr)
         {
         if (unitsStr == null || unitsStr.isEmpty()) return false;
         // The spelled-out "east" forms and "deg_e" match in any case. The single-letter forms
         // such as "degrees_E" are case-sensitive, so "degrees_e" fails while "DEG_E" passes.
         return "degrees_east".equalsIgnoreCase(unitsStr)
             || "degree_east".equalsIgnoreCase(unitsStr)
             || "degrees_E".equals(unitsStr)
             || "degree_E".equals(unitsStr)
             || "degreesE".equals(unitsStr)
             || "degreeE".equals(unitsStr)
             || "deg_east".equalsIgnoreCase(unitsStr)
             || "deg_e".equalsIgnoreCase(unitsStr);
         }


     /**
     * Tests if the given units string is a valid designator for north latitudes.
     *
     * @param unitsStr a units string. null/empty strings will always fail.
     * @return true if the string is one of the recognized spellings of
     *         degrees north.
     */
     public static boolean isDegreesNorth(String unitsStr)
         {
         if (unitsStr == null || unitsStr.isEmpty()) return false;
        return "degrees_north".equalsIgnoreCase(unitsStr)
             || "degree_north".equalsIgnoreCase(unitsStr)
             || "degrees_N".equals(unitsStr)
             || "degree_N".equals(unitsStr)
             || "degreesN".equals(unitsStr)
             || "degreeN".equals(unitsStr)
             || "deg_north".equalsIgnoreCase(unitsStr)
             || "deg_n".equalsIgnoreCase(unitsStr);
         }


     /**
     * Tests if unitsStr is a valid units string for degrees south
     *
     * @param unitsStr a units string. null/empty strings will always fail
     * @return true if the string is one of the recognized spellings of
     *         degrees south.
     */
     public static boolean isDegreesSouth(String unitsStr)
         {
         if (unitsStr == null || unitsStr.isEmpty()) return false;
        // Here "deg_S" is compared ignoring case, so "deg_s" also passes, in line with "deg_e" and
        // "deg_n" in the east and north tests.
        return "degrees_south".equalsIgnoreCase(unitsStr)
             || "degree_south".equalsIgnoreCase(unitsStr)
             || "degrees_S".equals(unitsStr)
             || "degree_S".equals(unitsStr)
             || "degreesS".equals(unitsStr)
             || "degreeS".equals(unitsStr)
             || "deg_south".equalsIgnoreCase(unitsStr)
             || "deg_S".equalsIgnoreCase(unitsStr);
         }


    /** Utility class, not to be instantiated. */
    private NcUnitUtils()
        {}
    }
