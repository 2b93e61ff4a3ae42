package gov.nasa.giss.data.nc;

import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.time.AbsoluteTime;
import gov.nasa.giss.time.JulianTime;
import gov.nasa.giss.time.JulianType;
import gov.nasa.giss.time.RelativeTime;
import gov.nasa.giss.time.TimeFormatter;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * A netCDF dimension "variable", i.e. a variable whose values lie along
 * a dimension of a dataset.
 *
 * Convenience methods are included for retrieving raw values, formatted
 * values and bounds of dimension variables, which have funny idiosyncrasies
 * compared to those in other variables.
 */
class NcDimensionVariable
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final PrintfFormat SFORMAT = new PrintfFormat("%G");   // %G for doubles


   /**
    * Construct a dimension variable for the specified base variable and
    * dataset as its source.
    *
    * @param ncd the dataset as the source for the underlying variable.
    * @param njvar the variable this object represents.
    * @throws NullPointerException if either argument is null.
    */
    NcDimensionVariable(NcDataset ncd, Variable njvar)
        {
        // Both checks run before any field is set, so a null argument fails here and not later in
        // initMe or in the lazy value load.
        Objects.requireNonNull(ncd, "Null dataset argument.");
        Objects.requireNonNull(njvar, "Null variable argument.");
        dataset_ = ncd;
        njvar_ = njvar;
        longName_ = NcVarUtils.getLongName(njvar_);
        // Only cheap metadata (length, units, time handler) is prepared here. The values
        // themselves are read from the file the first time an accessor calls initValues.
        initMe();
        }


    private final void initMe()
        {
        // Only the first dimension's length is used, and a scalar has no shape[0] to take it from.
        if (njvar_.getRank() < 1)
            throw new NcException("Cannot create dimension variable from scalar.");
        length_ = njvar_.getShape()[0];
        // These arrays are sized now but hold nulls until initValues fills them.
        values_ = new Object[length_];
        formattedValues_ = new String[length_];
        //  Units decide whether the values are plain numbers, degrees
        //  or some kind of time.
        unitsStr_ = NcVarUtils.getUnitsString(njvar_);
        if (unitsStr_.length() > 0)
            {
            String lcunits = unitsStr_.toLowerCase();
            // Only the exact CF spellings, singular or plural, are rewritten to a degree sign plus
            // a compass letter. The switch compares the lower-cased copy, so "Degrees_East" also
            // becomes "°E". Any other degree unit, such as plain "degrees", keeps its original
            // string.
            if (lcunits.startsWith("degree"))
                {
                switch (lcunits)
                    {
                    case "degree_east":
                    case "degrees_east":
                        unitsStr_ = "\u00b0E";
                        break;
                    case "degree_north":
                    case "degrees_north":
                        unitsStr_ = "\u00b0N";
                        break;
                    case "degree_west":
                    case "degrees_west":
                        unitsStr_ = "\u00b0W";
                        break;
                    case "degree_south":
                    case "degrees_south":
                        unitsStr_ = "\u00b0S";
                        break;
                    default:
                        break;
                    }
                }
            else if (unitsStr_.contains(" since "))     // relative time
                try
                    {
                    timeParser_ = NcVarUtils.getRelativeTimeHandler(dataset_, njvar_);
                    // Cleared only on success, so getUnitsString returns "" for a relative time
                    // axis. If the handler throws, the raw units string stays and the axis is
                    // treated as plain numbers.
                    unitsStr_ = "";
                    }
                catch (Exception exc)
                    {
                    // With no parser, initValues falls back to the numeric paths chosen by data
                    // type.
                    timeParser_ = null;
                    LOGGER.warn("Error creating relative time handler for dimension: {}", exc);
                    }
            else if ("Julian Date".equalsIgnoreCase(unitsStr_)     // absolute Julian time
                || "Julian Day".equalsIgnoreCase(unitsStr_)
                || "True Julian Date".equalsIgnoreCase(unitsStr_)
                || "True Julian Day".equalsIgnoreCase(unitsStr_))
                try
                    {
                    timeParser_ = new JulianTime();
                    }
                catch (Exception exc)
                    {
                    timeParser_ = null;
                    LOGGER.warn("Error creating Julian time handler for dimension: {}", exc);
                    }
            else if ("Modified Julian Date".equalsIgnoreCase(unitsStr_)  // modified Julian?
                || "Modified Julian Day".equalsIgnoreCase(unitsStr_))
                try
                    {
                    timeParser_ = new JulianTime(JulianType.MODIFIED);
                    }
                catch (Exception exc)
                    {
                    timeParser_ = null;
                    LOGGER.warn("Error creating Modified Julian Date handler for dimension: {}", exc);
                    }
            else if (unitsStr_.indexOf(" as ") > 0)      // absolute time
                try
                    {
                    timeParser_ = new AbsoluteTime(unitsStr_);
                    // The units string is replaced only after the parser was built, so a failed
                    // parse leaves the original text.
                    unitsStr_ = ((AbsoluteTime)timeParser_).getUnits();
                    }
                catch (Exception exc)
                    {
                    timeParser_ = null;
                    LOGGER.warn("Error creating absolute time handler for dimension: {}", exc);
                    }
            }
        }


   /**
    * Returns the attribute CF long_name.
    */
    public String getLongName()
        { return longName_; }


   /**
    * Returns the canonical units string for the variable.
    */
    public String getUnitsString()
        { return unitsStr_; }


   /**
    * Returns the number of values associated with the dimension variable.
    */
    public int getLength()
        { return length_; }


   /**
    * Returns the value of this dimension variable at position index.
    *
    * @param index position of the value to get
    */
    public Object valueAt(int index)
        {
        // The first call to any value accessor reads the whole variable. An out-of-range index
        // throws ArrayIndexOutOfBoundsException.
        if (!initted_) initValues();
        return values_[index];
        }


   /**
    * Returns the values of this dimension variable.
    *
    * @return an Object array containing the dimension values.
    */
    public Object[] getValues()
        {
        if (!initted_) initValues();
        // The internal array is returned as is, so changes a caller makes to it are seen by later
        // valueAt calls.
        return values_;
        }


   /**
    * Returns {@code true} if this dimension's set of cell values has boundary
    * information. The values retrieved are along the lines of the <b>bounds</b>
    * and <b>climatology</b> attributes of netCDF variables.
    *
    * @return {@code true} if there are boundary data for the dimension values.
    */
    public boolean hasBounds()
        {
        if (!initted_) initValues();
        return bounds_ != null;
        }


   /**
    * Returns the bounds information for all cells, if any. For each cell, the
    * first value is the "starting" bound and the second value is the
    * "ending" bound.
    *
    * @return array of two-value Object arrays - the bounds. {@code null} if
    *         the dimension variable does not have boundary information.
    */
    public Object[][] getBounds()
        {
        if (!initted_) initValues();
        return bounds_;
        }


   /**
    * Returns the formatted value at position index. Output of this method
    * is not subject to any parsing, just a plain conversion.
    */
    public String formattedValueAt(int index)
        {
        if (!initted_) initValues();
        return formattedValues_[index];
        }


   /**
    * Returns a formatted representation of the bounds for dimension variable
    * at position index, if any.
    */
    public String formattedBoundsAt(int index)
        {
        if (!initted_) initValues();
        if (bounds_ == null) return null;
        // Formatted bounds are built per index on demand and cached, so each cell is formatted at
        // most once.
        if (formattedBounds_ == null)
            formattedBounds_ = new String[length_];
        if (formattedBounds_[index] == null)
            {
            // The type of the first cell decides the formatting for every cell. Double bounds go
            // through %G. Anything else (Integer, Long, or strings already formatted by a time
            // parser) is joined as it stands, with an em dash between the two ends.
            if (bounds_[0][0] instanceof Double)
                formattedBounds_[index] = SFORMAT.sprintf(bounds_[index][0])
                    + " \u2014 " + SFORMAT.sprintf(bounds_[index][1]);
            else
                formattedBounds_[index] = bounds_[index][0] + " \u2014 "
                    + bounds_[index][1];
            }
        return formattedBounds_[index];
        }


   /**
    * Internal method to initialize the value payload of this object.
    *
    * Each dimension variable is processed once and each kind has specific
    * ways in which it must be processed.
    */
    private final void initValues()
        {
        DataType dtype = njvar_.getDataType();
        LOGGER.trace("dtype {}", dtype);
        try
            {
            // vvvvvvvvvvvvvvvvvvvv  Having a time parser induces special case handling
            if (timeParser_ != null)
                {
                LOGGER.trace("timeParser {}", timeParser_.getClass());
                if (timeParser_ instanceof RelativeTime)
                    initRelativeTimeValues();
                else if (timeParser_ instanceof JulianTime)
                    initJulianTimeValues();
                else if (timeParser_ instanceof AbsoluteTime)
                    initAbsoluteTimeValues();
                else
                    throw new NcException("Dimension has unknown time type in dimension: "
                        + timeParser_.getClass());
                }
            else //  No time parser - not relative or absolute time
                {
                if (dtype == DataType.INT
                    || dtype == DataType.SHORT
                    || dtype == DataType.BYTE)
                    initIntegerValues();
                else if (dtype == DataType.LONG)
                    initLongValues();
                else if (dtype == DataType.DOUBLE || dtype == DataType.FLOAT)
                    initDoubleValues();
                else if (dtype == DataType.CHAR)
                    initCharValues();
                else if (dtype == DataType.STRING)
                    initObjectValues();
                else if (dtype == DataType.BOOLEAN)
                    initBooleanValues();
                else
                    throw new NcException("Unknown data type in dimension: " + dtype);
                }
            }
        catch (Exception exc)
            {
            LOGGER.error("Could not init dimension variable. {}", exc.toString());
            if (LOGGER.isTraceEnabled())    // excessive verbosity
                exc.printStackTrace();
            throw new NcException("Could not init dimension variable " +  njvar_.getShortName());
            }
        // Reached only when loading succeeded.
        initted_ = true;    // no subsequent init'ing after this point
        }


    /**
     * Configure an <b>char</b> typed dimension variable.
     */
    private final void initCharValues() throws IOException
        {
        Array dimArray = njvar_.read();
        Index dimIndex = dimArray.getIndex();
        int[] shape = njvar_.getShape();
        for (int i = 0; i < length_; ++i)
            {
            StringBuilder sb = new StringBuilder("");
            // Char variables are taken as rank 2, with shape[1] the string length. Each row stops
            // at its first NUL, so "ab\0\0" becomes "ab".
            for (int ii = 0; ii < shape[1]; ++ii)
                {
                char c = dimArray.getChar(dimIndex.set(i, ii));
                if (c == '\0') break;       // at trailing zeros
                sb.append(c);
                }
            values_[i] = sb.toString();
            formattedValues_[i] = (String)values_[i];
            }
        }


    /**
     * Configure an <b>boolean</b> typed dimension variable.
     */
    private final void initBooleanValues() throws IOException
        {
        Array dimArray = njvar_.read();
        for (int i = 0; i < length_; ++i)
            {
            boolean value = dimArray.getBoolean(i);
            values_[i] = value;
            formattedValues_[i] = (value ? "true" : "false");
            }
        }


    /**
     * Configure an <b>double or float</b> typed dimension variable.
     */
    private final void initDoubleValues() throws IOException
        {
        Array dimArray = njvar_.read();
        // Float data is widened here, so values_ holds Double for both FLOAT and DOUBLE.
        double[] vv = (double[])dimArray.get1DJavaArray(double.class);
        for (int i = 0; i < length_; ++i)
            {
            values_[i] = vv[i];
            formattedValues_[i] = SFORMAT.sprintf(Double.valueOf(vv[i]));
            }

        findBoundsVariable();
        if (boundsVar_ != null)     // has bounds
            {
            // The modulo attribute is read only when usable bounds exist.
            double modulo = findModulo();
            Array boundsArray = boundsVar_.read();
            Index boundsIndex = boundsArray.getIndex();
            for (int i = 0; i < length_; ++i)
                {
                double v1 = boundsArray.getDouble(boundsIndex.set(i, 0));
                double v2 = boundsArray.getDouble(boundsIndex.set(i, 1));
                // Wrapping uses Java's remainder, which keeps the sign: with modulo 360, a bound
                // of 370 becomes 10 and -370 becomes -10. The cell values themselves are never
                // wrapped.
                if (modulo > 0.0)
                    {
                    v1 = v1 % modulo;
                    v2 = v2 % modulo;
                    }
                bounds_[i][0] = v1;
                bounds_[i][1] = v2;
                }
            }
        }


    /**
     * Configure an <b>integer type</b> typed dimension variable.
     */
    private final void initIntegerValues() throws IOException
        {
        Array dimArray = njvar_.read();
        // The modulo is truncated for integer bounds below, so a modulo of 360.5 acts as 360.
        double modulo = findModulo();
        for (int i = 0; i < length_; ++i)
            {
            int value = dimArray.getInt(i);
            values_[i] = value;
            // Every integer kind is boxed as Integer, so formatting is plain decimal toString
            // without %G.
            formattedValues_[i] = values_[i].toString();
            }

        findBoundsVariable();
        if (boundsVar_ != null)     // has bounds
            {
            Array boundsArray = boundsVar_.read();
            Index boundsIndex = boundsArray.getIndex();
            for (int i = 0; i < length_; ++i)
                {
                int v1 = boundsArray.getInt(boundsIndex.set(i, 0));
                int v2 = boundsArray.getInt(boundsIndex.set(i, 1));
                if (modulo > 0.0)
                    {
                    v1 = v1 % (int)modulo;
                    v2 = v2 % (int)modulo;
                    }
                bounds_[i][0] = v1;
                bounds_[i][1] = v2;
                }
            }
        }


    /**
     * Configure an <b>long type</b> typed dimension variable.
     */
    private final void initLongValues() throws IOException
        {
        Array dimArray = njvar_.read();
        double modulo = findModulo();
        for (int i = 0; i < length_; ++i)
            {
            long value = dimArray.getLong(i);
            values_[i] = value;
            formattedValues_[i] = values_[i].toString();
            }

        findBoundsVariable();
        if (boundsVar_ != null)     // has bounds
            {
            Array boundsArray = boundsVar_.read();
            Index boundsIndex = boundsArray.getIndex();
            for (int i = 0; i < length_; ++i)
                {
                long v1 = boundsArray.getLong(boundsIndex.set(i, 0));
                long v2 = boundsArray.getLong(boundsIndex.set(i, 1));
                if (modulo > 0.0)
                    {
                    v1 = v1 % (long)modulo;
                    v2 = v2 % (long)modulo;
                    }
                bounds_[i][0] = v1;
                bounds_[i][1] = v2;
                }
            }
        }


    /**
     * Configure a <b>String/Object typed</b> dimension variable.
     */
    private final void initObjectValues() throws IOException
        {
        Array dimArray = njvar_.read();
        Index dimIndex = dimArray.getIndex();
        int[] shape = njvar_.getShape();
        for (int i = 0; i < length_; ++i)
            {
            // The index is set with one coordinate, so only rank-1 string variables are walked
            // here. A null or empty entry is labelled with its position, e.g. the third entry
            // becomes "2", so no row is left blank.
            Object o = dimArray.getObject(dimIndex.set(i));
            if (o == null || o.toString().isEmpty())
                {
                formattedValues_[i] = Integer.toString(i);
                values_[i] = formattedValues_[i];
                }
            else
                {
                formattedValues_[i] = o.toString();
                values_[i] = o;
                }
            }
        }


    /**
     * Configure a dimension variable for absolute time, i.e. units given
     * in the form 'unit as format'.
     */
    private final void initAbsoluteTimeValues() throws IOException
        {
        Array dimArray = njvar_.read();
        // Only INT storage is read as int. Every other type, SHORT and LONG included, is read and
        // formatted as double.
        if (njvar_.getDataType() == DataType.INT)
            {
            for (int i = 0; i < length_; ++i)
                {
                int value = dimArray.getInt(i);
                values_[i] = value;
                formattedValues_[i] = timeParser_.format(value);
                }
            }
        else
            {
            for (int i = 0; i < length_; ++i)
                {
                double value = dimArray.getDouble(i);
                values_[i] = value;
                formattedValues_[i] = timeParser_.format(value);
                }
            }

        findBoundsVariable();
        if (boundsVar_ != null)
            {
            Array boundsArray = boundsVar_.read();
            Index boundsIndex = boundsArray.getIndex();
            if (njvar_.getDataType() == DataType.INT)
                {
                for (int i = 0; i < length_; ++i)
                    {
                    int v1 = boundsArray.getInt(boundsIndex.set(i, 0));
                    int v2 = boundsArray.getInt(boundsIndex.set(i, 1));
                    // Time bounds are stored as formatted strings, not numbers, so
                    // formattedBoundsAt joins them without %G.
                    bounds_[i][0] = timeParser_.format(v1);
                    bounds_[i][1] = timeParser_.format(v2);
                    }
                }
            else
                {
                for (int i = 0; i < length_; ++i)
                    {
                    double v1 = boundsArray.getDouble(boundsIndex.set(i, 0));
                    double v2 = boundsArray.getDouble(boundsIndex.set(i, 1));
                    bounds_[i][0] = timeParser_.format(v1);
                    bounds_[i][1] = timeParser_.format(v2);
                    }
                }
            }
        }


    /**
     * Configure a dimension variable for time relative to something, like the
     * CF convention 'days since xxxx-xx-xx'. These are special only in the
     * sense that they need to have their underlying value converted for humans.
     */
    private final void initRelativeTimeValues() throws IOException
        {
        Array dimArray = njvar_.read();
        // SHORT is boxed as Integer, LONG as Long and any other type widened to Double. Every
        // branch stores a Number, which the cast in the format loop below relies on.
        if (njvar_.getDataType() == DataType.INT
            || njvar_.getDataType() == DataType.SHORT)
            for (int i = 0; i < length_; ++i)
                values_[i] = dimArray.getInt(i);
        else if (njvar_.getDataType() == DataType.LONG)
            for (int i = 0; i < length_; ++i)
                values_[i] = dimArray.getLong(i);
        else  // double
            {
            double[] vv = (double[])dimArray.get1DJavaArray(double.class);
            for (int i = 0; i < length_; ++i)
                values_[i] = vv[i];
            }
        for (int i = 0; i < length_; ++i)
            formattedValues_[i] = timeParser_.format((Number)values_[i]);

        findBoundsVariable();
        if (boundsVar_ != null)     // has bounds
            {
            Array boundsArray = boundsVar_.read();
            Index boundsIndex = boundsArray.getIndex();
            // Bounds are read as int only for INT storage, and as double otherwise.
            if (njvar_.getDataType() == DataType.INT)
                {
                for (int i = 0; i < length_; ++i)
                    {
                    int v1 = boundsArray.getInt(boundsIndex.set(i, 0));
                    int v2 = boundsArray.getInt(boundsIndex.set(i, 1));
                    bounds_[i][0] = timeParser_.format(v1);
                    bounds_[i][1] = timeParser_.format(v2);
                    }
                }
            else
                {
                for (int i = 0; i < length_; ++i)
                    {
                    double v1 = boundsArray.getDouble(boundsIndex.set(i, 0));
                    double v2 = boundsArray.getDouble(boundsIndex.set(i, 1));
                    bounds_[i][0] = timeParser_.format(v1);
                    bounds_[i][1] = timeParser_.format(v2);
                    }
                }
            }
        }


    /**
     * Configure a dimension variable for absolute Julian time.
     */
    private final void initJulianTimeValues() throws IOException
        {
        Array dimArray = njvar_.read();
        // INT and SHORT are both read as int. Any other type is read as double.
        if (njvar_.getDataType() == DataType.INT
            || njvar_.getDataType() == DataType.SHORT)
            for (int i = 0; i < length_; ++i)
                {
                int value = dimArray.getInt(i);
                values_[i] = value;
                formattedValues_[i] = timeParser_.format(value);
                }
        else
            for (int i = 0; i < length_; ++i)
                {
                double value = dimArray.getDouble(i);
                values_[i] = value;
                formattedValues_[i] = timeParser_.format(value);
                }

        findBoundsVariable();
        if (boundsVar_ != null)     // has bounds
            {
            Array boundsArray = boundsVar_.read();
            Index boundsIndex = boundsArray.getIndex();
            if (njvar_.getDataType() == DataType.INT
                || njvar_.getDataType() == DataType.SHORT)
                {
                for (int i = 0; i < length_; ++i)
                    {
                    int v1 = boundsArray.getInt(boundsIndex.set(i, 0));
                    int v2 = boundsArray.getInt(boundsIndex.set(i, 1));
                    bounds_[i][0] = timeParser_.format(v1);
                    bounds_[i][1] = timeParser_.format(v2);
                    }
                }
            else
                {
                for (int i = 0; i < length_; ++i)
                    {
                    double v1 = boundsArray.getDouble(boundsIndex.set(i, 0));
                    double v2 = boundsArray.getDouble(boundsIndex.set(i, 1));
                    bounds_[i][0] = timeParser_.format(v1);
                    bounds_[i][1] = timeParser_.format(v2);
                    }
                }
            }
        }


    /**
     * Returns the modulo attribute value if the topology attribute equals circular,
     * otherwise it returns 0.
     */
    private double findModulo()
        {
        double modulo = 0;
        // All three must hold: a topology attribute, a value of exactly "circular"
        // (case-sensitive), and a modulo attribute. Otherwise 0 is returned, which disables
        // wrapping.
        if (njvar_.findAttribute("topology") != null
            && njvar_.findAttribute("topology").getStringValue().equals("circular")
            && njvar_.findAttribute("modulo") != null)
            modulo = njvar_.findAttribute("modulo").getNumericValue().doubleValue();
        return modulo;
        }


    /**
     * Find a bounds variable, if there is one, named by the bounds or
     * climatology attribute. Here is where the variable is located and its
     * dimensions are verified.
     */
    private final void findBoundsVariable()
        {
        // boundsName_ is kept across calls. "bounds" wins over "climatology" when both are
        // present.
        if (boundsName_ == null)
            {
            Attribute ba = njvar_.findAttribute("bounds");
            if (ba != null) boundsName_ = ba.getStringValue();
            }
        if (boundsName_ == null)
            {
            Attribute ba = njvar_.findAttribute("climatology");
            if (ba != null) boundsName_ = ba.getStringValue();
            }
        if (boundsName_ != null)
            boundsVar_ = dataset_.getNjVariable(boundsName_);
        if (boundsVar_ != null)
            {
            int rank = boundsVar_.getRank();
            int[] shape = boundsVar_.getShape();
            // Bounds are accepted only as a [length][2] array, e.g. 12 cells need a 12×2 variable.
            // Anything else is logged and dropped, so hasBounds then reports false.
            if (rank == 2 && shape[0] == length_ && shape[1] == 2)
                {
                // bounds_ is allocated only here, so the init loops that fill it run only after
                // this shape check passed.
                bounds_ = new Object[length_][2];
                }
            else
                {
                LOGGER.warn("Dimension variable {} has unintelligible bounds.",
                    njvar_.getFullName());
                boundsVar_ = null;
                }
            }
        }


   /** The dataset this dimension variable belongs to, for the bounds variable. */
    private final NcDataset dataset_;

   /** The variable this dimension variable wraps. */
    private final Variable njvar_;

   /** The name of the bounds variable. */
    private String boundsName_;

   /** The variable that contains the bounds data. */
    private Variable boundsVar_;

   /** The dimension length. */
    private int length_;

   /** Dimension variable long name. */
    private final String longName_;

   /** The units string. */
    private String unitsStr_;

   /** The time parser for time values. */
    private TimeFormatter timeParser_;

   /** The dimension values as Objects. */
    private Object[] values_;

   /** The dimension bounds values as Objects. */
    private Object[][] bounds_;

   /** The values converted to Strings according to their formats. */
    private String[] formattedValues_;

   /** The bounds values converted to one String according to their formats. */
    private String[] formattedBounds_;

   /** Flag whether initValues method has been called. */
    private boolean initted_;

    }
