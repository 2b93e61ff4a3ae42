package gov.nasa.giss.data.nc;

import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.data.nc.array.NcArrayLonLatAuxiliary2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatAuxiliary3D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereCAMSE;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereGMAO;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReducedCF;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReducedISCCP;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateAxis1D;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;

/**
 * Answers the question: what type of variable would you say
 * this is?
 */
public final class NcVarTypeDetector
{
    /*
     * Logging object
     */
    private static final Logger LOGGER = LoggerFactory
    .getLogger( MethodHandles.lookup().lookupClass() );

    

    // ---------------------------------------------------------

    
    /*
     * Dev testing
     */
    public static void setDevoMode()
    {
    }
    


    
    /**
     * Returns a NcVarType describing the kind of variable
     * this is. The geometric type (for gridable) is found
     * from the associated coordinate system (CS).
     * <p>
     * There is a lot of hairy stuff here, due to the
     * great variety of ways to describe a variable and
     * coordinate axes.
     */
    public static NcVarType getVarType(
        NcDataset       ncd,
        NcDataGrouping  ncg,
        VariableDS      varDS)
    {
        LOGGER.trace("==========");
        LOGGER.trace("var {}", varDS.getFullName());
        
        // Scalar
        if (varDS.isScalar())
        {
            return NcVarType.SCALAR;
        }
        
        // Not numeric
        DataType dt = varDS.getDataType();
        if (! dt.isNumeric())
        {
            return NcVarType.OTHER;
        }
        

        // See if it is a discrete geo variable
        NcVarType vtype;
        NcGeometryType geometry = ncd.getGeometry();
        LOGGER.trace("- geometry {}", geometry);
        if (geometry == NcGeometryType.TRAJECTORY
            || geometry == NcGeometryType.TRAJECTORY_PROFILE)
        {
            // Trajectory datasets never reach the gridded checks. The result is TRAJECTORY, ONED
            // or OTHER, never a Cartesian or alternative gridding type.
            vtype = getDiscreteVarTypeRequiresFT(ncd, varDS);
            LOGGER.trace("- trajectory type? {}", vtype);
            return vtype;
        }

        vtype = getGriddedVarType(ncd, ncg, varDS);
        LOGGER.trace("- gridded type? {}", vtype);

        // Only a ONED result gets a second look as an undeclared trajectory. Cartesian,
        // alternative, SCALAR and OTHER results are final.
        if ((vtype == NcVarType.ONED))
        {
            LOGGER.trace("- no feature type, but might be discrete type");
            vtype = getDiscreteVarTypeNoFT(ncd, varDS);
            LOGGER.trace("- got discrete type {}", vtype);
        }
        
        LOGGER.trace("- returning type {}", vtype);

        return vtype;
    }


    // ---------------------------------------------------------

    // Is the supplied variable a discrete type (e.g. trajectory)
    // Based on the dataset's feature type
    private static NcVarType getDiscreteVarTypeRequiresFT(
            NcDataset   ncd,
            VariableDS  varDS)
    {
        // The trajectory test is asked to require the feature type. Any exception from it counts
        // as "not a trajectory" and falls through to the 1D test below.
        LOGGER.trace("");

        // When we get here, the dataset appears to be a trajectory
        // datatype, per CF. This is the safest time to try and give
        // gridding a shot (since it will have to work correctly for the
        // variable to be grid-able). Wrap it in a try, just in case it blows
        // up in an ill-formed file (like NetCDF-Java tends to do). We might 
        // even want to print or write somewhere that there was a problem...

        NcGeometryType geometry = ncd.getGeometry();
        LOGGER.trace("ncd geometry {}", geometry);
        try
        {
            if (geometry == NcGeometryType.TRAJECTORY ||
                    geometry == NcGeometryType.TRAJECTORY_PROFILE)
            {
                boolean isTrajectory = NcArrayDiscreteTrajectory.canGridVariable(ncd, varDS, true);
                LOGGER.trace("NcArrayDiscreteTrajectory returns {}", isTrajectory);
                if (isTrajectory)
                    return new NcDiscreteVarType(NcGeometryType.TRAJECTORY);
            }
        }catch(Exception exc)
        {
            // Only the exception text is logged at debug level. The stack trace goes to standard
            // error, and only when trace logging is on.
            LOGGER.debug("Exception querying for discrete var type: {}", exc.toString());

            if (LOGGER.isTraceEnabled())
                exc.printStackTrace();
        }

        // This is reached both when the trajectory test says no and when it throws.
        if (NcVarUtils.isGriddable1D(varDS))
            return NcVarType.ONED;

        return NcVarType.OTHER;
    }


    // ---------------------------------------------------------

    // Is the supplied variable a discrete type (e.g. trajectory)
    // Based on NcDataset alone (without feature type)
    private static NcVarType getDiscreteVarTypeNoFT(
            NcDataset   ncd,
            VariableDS  varDS)
    {
        LOGGER.trace("");

        // Trap it in case it blows up in an ill-formed file.
        // We might even want to print or write somewhere that
        // there was a problem...
        try
        {
            // The same test with false lets a dataset without a declared feature type still be
            // recognized.
            boolean isTrajectory = NcArrayDiscreteTrajectory.canGridVariable(ncd, varDS, false);
            LOGGER.trace("NcArrayDiscreteTrajectory returns {}", isTrajectory);
            if (isTrajectory)
                return new NcDiscreteVarType(NcGeometryType.TRAJECTORY);
        }catch(Exception exc)
        {
            LOGGER.debug("Exception querying for discrete var type: {}", exc.toString());

            if (LOGGER.isTraceEnabled())
                exc.printStackTrace();
        }

        if (NcVarUtils.isGriddable1D(varDS))
            return NcVarType.ONED;

        return NcVarType.OTHER;
    }
    

    

    // ---------------------------------------------------------

    
    /*
     * Determines the gridded type of a variable.
     * Doesn't handle discrete sampling geometries.
     * <p>
     * Projected and alternative lon-lat griddings are tested first.
     * Then the coordinate axes of the variable's first CoordinateSystem
     * are used, where one exists.
     * <p>
     * If there is no CoordinateSystem, the coordinate variables of the
     * variable's dimensions are checked for longitude, latitude and time.
     */
    private static NcVarType getGriddedVarType(
        NcDataset   ncd,
        NcDataGrouping      ncg,
        VariableDS  varDS)
    {
        // Gridded types will be numeric and non-zero sized (both in real dimensions and rank)
        DataType dt = varDS.getDataType();
        LOGGER.trace("dt {}", dt);
        if (! dt.isNumeric())
        {
            return NcVarType.OTHER;
        }
        int[] vshape = varDS.getShape();
        // vsize is a long so a large shape such as 100000 x 100000 (1e10 elements) does not
        // overflow before the comparison with 1.
        long vsize = 1;
        for (int i = 0; i < vshape.length; ++i)
        {
            // Any zero-length dimension, such as an unlimited dimension with no records, makes the
            // variable OTHER.
            if (vshape[i] == 0)
                return NcVarType.OTHER;
            vsize *= vshape[i];
        }
        
        // A variable of rank above zero with one element, such as shape [1,1,1], is reported as
        // SCALAR. getVarType then never tries the discrete checks for it.
        if (vsize == 1)
            return NcVarType.SCALAR;

        //
        // Test for alternate geometries
        //
        
        LOGGER.trace("is it projected?", dt);
        // Only an alternative-gridding result is returned here. The Cartesian type given for
        // "latitude_longitude" and the null for an unknown mapping both fall through to the later
        // checks.
        NcVarType vtype = getProjectedLonLatType(ncd, varDS);
        if (vtype instanceof NcAltGriddingVarType)
            return vtype;
        
        LOGGER.trace("is it alt?", dt);
        vtype = null;
        try {
            // An exception from any alternative test is treated like no match, so the
            // coordinate-system checks still run.
            vtype = getAlternativeLonLatType(ncd, ncg, varDS);
        } catch(Exception exc)
        {
            LOGGER.trace("Ouch! getAlternativeLonLatType threw {}", exc.toString());
            if (LOGGER.isTraceEnabled())
                exc.printStackTrace();
        }
        LOGGER.trace("alternative type returns {}", vtype);
        if (vtype != null)
            return vtype;
        
        
        List<CoordinateSystem> csList = varDS.getCoordinateSystems();
        int csSize = csList.size();
        LOGGER.trace("...CS list size {}", csSize);
        if (csSize > 0)
        {
            // Only the first coordinate system is consulted; any others are ignored.
            return getGriddedVarTypeCS(ncd, varDS, csList.get(0));
        }
        else
        {
            return getGriddedVarTypeNoCS(ncd, varDS);
        }
    }
    
    /**
     * Try to find the presence of coordinate axes using CoordinateSystem
     */
    private static NcVarType getGriddedVarTypeCS(
            NcDataset           ncd,
            VariableDS          varDS,
            CoordinateSystem    cs)
    {


        if (LOGGER.isTraceEnabled())
        {
            List<CoordinateAxis> axes = cs.getCoordinateAxes();
            for (CoordinateAxis axis : axes)
            {
                LOGGER.trace("axis {} is {}", axis.getShortName(), axis.getAxisType());
            }
        }
        
        
        
        // The vertical axis is taken in order of preference: pressure, then height, then generic
        // Z.
        CoordinateAxis lonAxis = cs.getLonAxis();
        CoordinateAxis latAxis = cs.getLatAxis();
        CoordinateAxis tAxis = cs.getTaxis();
        CoordinateAxis zAxis = cs.getPressureAxis();
        if (zAxis == null)
            zAxis = cs.getHeightAxis();
        if (zAxis == null)
            zAxis = cs.getZaxis();

        boolean hasLon = false;
        boolean hasLat = false;
        boolean hasVert= false;
        boolean hasTime = false;
        

        // A 1D lon or lat axis that shares its dimension with the
        // time axis is not treated as a horizontal axis
        if (lonAxis instanceof CoordinateAxis1D 
        &&  tAxis instanceof CoordinateAxis1D)
        {
            if (doAxesShareDimension(
                (CoordinateAxis1D)lonAxis, 
                (CoordinateAxis1D) tAxis))
            {
                lonAxis = null;
            }
        }
        if (latAxis instanceof CoordinateAxis1D 
        &&  tAxis instanceof CoordinateAxis1D)
        {
            if (doAxesShareDimension(
                (CoordinateAxis1D) latAxis, 
                (CoordinateAxis1D)  tAxis))
            {
                latAxis = null;
            }
        }



        /* 
         * validate presence of each axis 
         */
        if (lonAxis != null)
        {
            LOGGER.trace("...found lon axis {}", lonAxis.getFullName());
            
            int[] ashape = lonAxis.getShape();
            if (ashape == null)
            {
                lonAxis = null;
            }
            // Is it 1D, 2D or 3D?
            else if (ashape.length < 1 || ashape.length > 3)
            {
                lonAxis = null;
            }
            // Is length at least 2 in its two rightmost dimensions?
            else if (ashape.length == 1)
            {
                if (ashape[0] < 2)
                {
                    lonAxis = null;
                }
            }
            else
            {
                // For a 2D or 3D axis only the last two lengths must be at least 2. The leading
                // length of a 3D axis is not checked, so shape [1,4,8] passes but [4,1,8] does
                // not.
                for (int ii = ashape.length-2; ii < ashape.length; ++ii)
                {
                    if (ashape[ii] < 2)
                    {
                        lonAxis = null;
                        break;
                    }
                }
            }
            
            hasLon = (lonAxis != null);
        }
        
        
        if (latAxis != null)
        {
            LOGGER.trace("...found lat axis {}", latAxis.getFullName());
            int[] ashape = latAxis.getShape();
            if (ashape == null)
            {
                latAxis = null;
            }
            // Is it 1D, 2D or 3D?
            else if (ashape.length < 1 || ashape.length > 3)
            {
                latAxis = null;
            }
            // Is length at least 2 in its two rightmost dimensions?
            else if (ashape.length == 1)
            {
                if (ashape[0] < 2)
                {
                    latAxis = null;
                }
            }
            else
            {
                for (int ii = ashape.length-2; ii < ashape.length; ++ii)
                {
                    if (ashape[ii] < 2)
                    {
                        latAxis = null;
                        break;
                    }
                }
            }
            
            // If it's 1D, its values must be monotonic
            if (latAxis instanceof CoordinateAxis1D)
            {
                // Only latitude is tested for monotonic values. A 1D longitude axis is kept
                // whatever its order.
                if (! isMonotonicAxis(latAxis))
                    latAxis = null;
            }
            
            hasLat = (latAxis != null);
        }
        

        // If it seems to be some kind of lon-lat, but the axes
        // are not dimensions of the variable, then it might 
        // be auxiliary lon-lat. Do more checks to see.
        if (cs.isLatLon() && hasLon && hasLat)
        {
            boolean altLonLat = true;
            
            int lonDI = -1;
            int latDI = -1;
            // lonDI and latDI stay -1 unless both axes are 1D, so 2D or 3D lon-lat axes also take
            // the auxiliary branch below.
            if (lonAxis.getRank() == 1)
            {
                if (latAxis.getRank() == 1){
                    Dimension lonDD = lonAxis.getDimension(0);
                    Dimension latDD = latAxis.getDimension(0);
                    lonDI = NcVarUtils.findDimensionIndex(varDS, lonDD);
                    latDI = NcVarUtils.findDimensionIndex(varDS, latDD);
                }
            }
            
            // The axes are auxiliary only when neither axis's dimension belongs to the variable.
            // If just one does, they are kept as ordinary lon and lat.
            if (lonDI < 0 && latDI < 0)
            {
                altLonLat = true;
            }
            else
            {
                altLonLat = false;
            }

            if (altLonLat)
            {
                // is1DAuxiliaryLonLat accepts only 1D axes, so 2D or 3D lon-lat axes reaching here
                // clear both flags. Only the dimension fallback below can then restore them.
                if (is1DAuxiliaryLonLat(varDS))
                {
                    hasLon = true;
                    hasLat = true;
                }
                else
                {
                    hasLon = false;
                    hasLat = false;
                }
            }
        }
        else if (cs.isGeoXY()) {
        }
        else if (cs.getXaxis() != null && cs.getYaxis() != null) {
            // We can do a check for periodic y axis here. Right now 
            // this should be done somewhere else, but we could at least 
            // note it somewhere.
        }
        
        
        // Fall back to lon and lat coordinate variables of the dimensions
        if (! hasLon && ! hasLat)
        {
            // This runs only when neither lon nor lat survived. A lone lon or lat is not completed
            // from the dimensions.
            if (hasMessyLonLatDimensions(ncd, varDS))
            {
                LOGGER.trace("...looks like messy lon-lat");
                hasLon = true;
                hasLat = true;
            }
        }
        
        
        hasVert = cs.hasVerticalAxis();
        if (hasVert)
        {
            LOGGER.trace("...Vert axis reported");
            
            if (zAxis != null)
            {
                // If 1D, make sure is a proper coordinate variable
                if (zAxis.getShape().length == 1)
                {
                    // A 1D vertical axis must run along one of the variable's own dimensions.
                    Dimension dd = zAxis.getDimension(0);
                    int ii = NcVarUtils.findDimensionIndex(varDS, dd);
                    if (ii < 0)
                        zAxis = null;
                }
                
                // Verify monotonicity
                if (zAxis != null && ! isMonotonicAxis(zAxis))
                    zAxis = null;
            }

            // Multidimensional vertical axes never count, even when the coordinate system reports
            // them.
            hasVert = (zAxis != null && zAxis.getShape().length == 1 && zAxis.getShape()[0] >= 2);
        }
        
        hasTime = cs.hasTimeAxis();
        // When the coordinate system reports a time axis, that axis's length alone decides. The
        // dimension check is used only when no time axis is reported, so a length-1 time axis is
        // not rescued by it.
        if (hasTime)
            hasTime = (tAxis != null && tAxis.getShape().length >= 1 && tAxis.getShape()[0]>=2);
        else
            hasTime = hasTimeDimension(ncd, varDS);


        // We must have at least two axes for it to count
        if (!(   (hasLon && hasLat)
              || (hasLon && hasTime)
              || (hasLon && hasVert)
              || (hasLat && hasTime)
              || (hasLat && hasVert)
              || (hasTime&& hasVert))) {
            
            // Even if we have no coordinate axes, if the Auxiliary lon-lat loop didn't
            // do it for us, we will just check for plain old dimensions
            if ( NcVarUtils.isGriddable2D(varDS)) {
                // Fewer than two axes were recognized. A variable that still passes isGriddable2D
                // gets the no-argument Cartesian type, and this test comes ahead of the 1D test.
                return new NcCartesianVarType();
            }
            // Let it all shake out
            if (NcVarUtils.isGriddable1D(varDS))
                return NcVarType.ONED;

            return NcVarType.OTHER;
        }

        return new NcCartesianVarType(hasLon, hasLat, hasVert, hasTime);
    }
    
    /**
     * CoordinateSystem failed to find coordinate axes.
     * Use an easier method.
     */
    private static NcVarType getGriddedVarTypeNoCS(
            NcDataset           ncd,
            VariableDS          varDS)
    {
        // Without a coordinate system no vertical axis is looked for, and the type is always built
        // with hasVert false.
        boolean hasLon = hasLongitudeDim(ncd, varDS);
        boolean hasLat = hasLatitudeDim(ncd, varDS);
        boolean hasTime= hasTimeDimension(ncd,varDS);

        // must have at least two axes
        if (  !(   (hasLon && hasLat)
                || (hasLon && hasTime)
                || (hasLat && hasTime))
                ) {
            
            // Hardly seeking now... if it is "gridable" (tm) then it is gridable
            if ( NcVarUtils.isGriddable2D(varDS) ) {
                return new NcCartesianVarType();
            }

            if (NcVarUtils.isGriddable1D(varDS))
                return NcVarType.ONED;

                // It's a No
            return NcVarType.OTHER;
        }

        return new NcCartesianVarType(hasLon, hasLat, false, hasTime);
    }

    
    // ---------------------------------------------------------
    
    
    
    private static boolean doAxesShareDimension(
        CoordinateAxis1D    ax1,
        CoordinateAxis1D    ax2)
    {
        Dimension dim1 = ax1.getDimension(0);
        Dimension dim2 = ax2.getDimension(0);
        
        // An axis lacking a first dimension counts as not sharing.
        if (dim1 == null || dim2 == null)
            return false;
        
        return dim1.equals(dim2);
    }
    

    
    private static boolean hasMessyLonLatDimensions(
            NcDataset ncd,
            VariableDS  varDS)
    {
        boolean hasLon = hasLongitudeDim(ncd, varDS);
        boolean hasLat = hasLatitudeDim(ncd, varDS);
        return hasLon && hasLat;
    }
    
    

    private static boolean hasLongitudeDim(
            NcDataset ncd,
            VariableDS  varDS)
    {
        Dimension d;
        Variable cv;

        int rank = varDS.getRank();
        for (int i = 0; i < rank; ++i)
        {
            d = varDS.getDimension(i);
            // Only dimensions that have a coordinate variable can qualify.
            cv = ncd.getNjCoordinateVariable(d);
            if (cv != null && NcVarUtils.isLongitudeVar1D(cv)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean hasLatitudeDim(
            NcDataset ncd,
            VariableDS  varDS)
    {
        Dimension d;
        Variable cv;

        int rank = varDS.getRank();
        for (int i = 0; i < rank; ++i)
        {
            d = varDS.getDimension(i);
            cv = ncd.getNjCoordinateVariable(d);
            if (cv != null && NcVarUtils.isLatitudeVar1D(cv)) {
                return true;
            }
        }
        return false;
    }
    
    
    private static boolean hasTimeDimension(
            NcDataset ncd,
            VariableDS  varDS)
    {
        Dimension d;
        Variable cv;
        
        int rank = varDS.getRank();
        for (int i = 0; i < rank; ++i)
        {
            d = varDS.getDimension(i);
            cv = ncd.getNjCoordinateVariable(d);
            
            if (cv != null)
            {
                // Relative, Julian and absolute time encodings are each accepted.
                if (NcVarUtils.isRelativeTimeVar(ncd, cv) || NcVarUtils.isJulianTimeVar(cv)
                    || NcVarUtils.isAbsoluteTimeVar(cv)) {
                        return true;
                }
            }
        }
        
        return false;
    }
    
    
    private static boolean is1DAuxiliaryLonLat(VariableDS  varDS)
    {
        List<CoordinateSystem> l = varDS.getCoordinateSystems();
        if (l == null || l.isEmpty())
            return false;
        CoordinateSystem cs = l.get(0);
        if (cs == null)
            return false;
        
        CoordinateAxis lonax = cs.getLonAxis();
        CoordinateAxis latax = cs.getLatAxis();
        if (lonax == null || latax == null)
            return false;
        if (lonax instanceof CoordinateAxis1D == false)
            return false;
        if (latax instanceof CoordinateAxis1D == false)
            return false;
        
        int[] lonshape = lonax.getShape();
        // Each axis must be 1D with at least two points.
        if (lonshape.length != 1 || lonshape[0] < 2)
            return false;
        int[] latshape = latax.getShape();
        if (latshape.length != 1 || latshape[0] < 2)
            return false;
        
        Dimension d1 = lonax.getDimension(0);
        Dimension d2 = latax.getDimension(0);
        // Lon and lat on the same dimension are rejected; they must span two different dimensions.
        if (d1.equals(d2))
            return false;
        
        return true;
    }
    
    
    private static NcVarType getAlternativeLonLatType(
            NcDataset       ncd,
            NcDataGrouping  ncg,
            VariableDS      varDS)
    {
        NcVarType varType = null;
        
        // Cubed Sphere (GMAO simple)
        // Cubed Sphere (CAM-SE)
        
        if (NcArrayLonLatCubedSphereGMAO.canGridVariable(ncd, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.CUBED_SPHERE_SIMPLE);
        }
        else if(NcArrayLonLatCubedSphereCAMSE.canGridVariable(ncd, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.CUBED_SPHERE_CAM_SE);
        }
        else if(NcArrayLonLatAuxiliary2D.canGridVariable(ncd, ncg, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.AUXILIARY_2D);
        }
        else if(NcArrayLonLatAuxiliary3D.canGridVariable(ncd, ncg, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.AUXILIARY_3D);
        }
        else if (hasRotLonLatDimensions(ncd, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.ROTATED_POLE);
        }
        else if(NcArrayLonLatReducedCF.canGridVariable(ncd, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.REDUCED_1);
        }
        else if(NcArrayLonLatReduced2D.canGridVariable(ncd, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.REDUCED_2);
        }
        else if(NcArrayLonLatReducedISCCP.canGridVariable(ncd, varDS)) {
            varType = new NcAltGriddingVarType(NcAltGridding.REDUCED_ISCCP);
        }
        
        if (null != varType)
            return varType;
        
        return null;
    }
    
    
    private static NcVarType getProjectedLonLatType(
            NcDataset       ncd,
            VariableDS      varDS)
    {
        // must be 2D or more
        int rank = varDS.getRank();
        // Rank 0 or 1 variables never get a projected type.
        if (rank < 2)
        {
            LOGGER.trace("Does not have rank 2+");
            return null;
        }
        
        // Grid mapping variable
        VariableDS tvarDS = NcVarUtils.findGridMappingVariable(ncd, varDS);
        LOGGER.trace("tvarDS {}", tvarDS);
        if (tvarDS == null)
            return null;
        
        String gmName = NcVarUtils.getGridMappingName(tvarDS);
        if (gmName == null) {
            LOGGER.debug("Apparent grid mapping var had no grid mapping name");
            return null;
        }
        
        // Get the grid mapping
        if (gmName.equals("latitude_longitude"))
        {
            return new NcCartesianVarType();
        }
        else if (gmName.equalsIgnoreCase("albers_equal_area_conic")
                ||gmName.equalsIgnoreCase("albers_conical_equal_area"))
        {
            return new NcAltGriddingVarType(NcAltGridding.ALBERS_CONIC);
        }
        else if (gmName.equalsIgnoreCase("azimuthal_equal_area")
                || gmName.equalsIgnoreCase("lambert_azimuthal_equal_area"))
        {
            return new NcAltGriddingVarType(NcAltGridding.AZIM_EQUAL_AREA);
        }
        else if (gmName.equalsIgnoreCase("azimuthal_equidistant"))
        {
            return new NcAltGriddingVarType(NcAltGridding.AZIM_EQUIDISTANT);
        }
        else if (gmName.equalsIgnoreCase("cylindrical_equal_area")
                ||gmName.equalsIgnoreCase("lambert_cylindrical_equal_area"))
        {
            return new NcAltGriddingVarType(NcAltGridding.CYL_EQUAL_AREA);
        }
        else if (gmName.equalsIgnoreCase("geostationary"))
        {
            return new NcAltGriddingVarType(NcAltGridding.GEOSTATIONARY);
        }
        else if (gmName.equalsIgnoreCase("lambert_conformal_conic"))
        {
            return new NcAltGriddingVarType(NcAltGridding.LAMBERT_CONFORMAL);
        }
        else if (gmName.equalsIgnoreCase("mercator"))
        {
            return new NcAltGriddingVarType(NcAltGridding.MERCATOR);
        }
        else if (gmName.equalsIgnoreCase("MSGnavigation"))
        {
            return new NcAltGriddingVarType(NcAltGridding.MSG_NAV);
        }
        else if (gmName.equalsIgnoreCase("rotated_pole")
                ||gmName.equalsIgnoreCase("rotated_latitude_longitude")
                ||gmName.equalsIgnoreCase("rotated_latlon_grib"))
        {
            return new NcAltGriddingVarType(NcAltGridding.ROTATED_POLE);
        }
        else if (gmName.equalsIgnoreCase("sinusoidal"))
        {
            return new NcAltGriddingVarType(NcAltGridding.SINUSOIDAL);
        }
        else if (gmName.equalsIgnoreCase("polar_stereographic")
                ||gmName.equalsIgnoreCase("stereographic"))
        {
            return new NcAltGriddingVarType(NcAltGridding.STEREOGRAPHIC);
        }
        else if (gmName.equalsIgnoreCase("transverse_mercator"))
        {
            return new NcAltGriddingVarType(NcAltGridding.TRANSVERSE_MERCATOR);
        }
        else if (gmName.equalsIgnoreCase("universal_transverse_mercator")) {
            return new NcAltGriddingVarType(NcAltGridding.UTM);
        }
        else
        {
            LOGGER.debug("...grid mapping name {} is not recognized", gmName);
            return null;
        }
    }
    
    

    

    
    // Rotated lon-lat: dimensions named like lon and lat whose
    // variables have "rotated" in their long names
    private static boolean hasRotLonLatDimensions(
            NcDataset ncd, 
            Variable varDS) 
    {
        String lonName = null, latName = null;
        int ii, irank;
        Dimension dim;
        String dimsName;
        String lcname;
        Attribute lonLongName, latLongName;
        Variable lonV, latV;
        
        irank = varDS.getRank();
        for (ii = 0; ii < irank; ++ii)
        {
            dim = varDS.getDimension(ii);
            dimsName = dim.getShortName();
            if (dimsName != null)
            {
                lcname = dimsName.toLowerCase();
                // "lon" is tested before "lat", so a dimension name containing both counts as
                // longitude. When several dimensions match, the last one wins.
                if (lcname.contains("lon"))
                    lonName = dimsName;
                else if (lcname.contains("lat"))
                    latName = dimsName;
            }
        }
        
        if (lonName == null || latName == null)
            return false;
        
        // The variables are looked up by the dimension short names found above.
        lonV = ncd.getNjVariable(lonName);
        latV = ncd.getNjVariable(latName);
        if (lonV == null || latV == null)
            return false;
        
        lonLongName = ncd.getNjVariable(lonName).findAttribute("long_name");
        latLongName = ncd.getNjVariable(latName).findAttribute("long_name");

        // Both long_name values must contain lowercase "rotated"; the match is case-sensitive.
        if (lonLongName != null && latLongName != null &&
                lonLongName.getStringValue().contains("rotated") &&
                latLongName.getStringValue().contains("rotated")) 
        {
            return true;
        }
        
        return false;
    }


    

    
    /**
     * Does the var have monotonic values along the only axis?
     */
    private static boolean isMonotonicAxis(VariableDS njvarDS)
    {
        int[] shape = njvarDS.getShape();
        if (shape.length != 1)
        {
            LOGGER.trace("Shape is not 1D -> not monotonic.");
            return false;
        }
        
        int numVals = shape[0];
        // An axis with fewer than two values counts as monotonic.
        if (numVals < 2)
            return true;
        
        Array vArray = null;
        try {
            // A read failure counts as not monotonic, which drops the axis in the caller.
            vArray = njvarDS.read();
        }catch(Exception exc)
        {
            LOGGER.trace("Could not verify monotonic due to variable read exception.");
            return false;
        }

        double[] values = new double[numVals];
        for (int j = 0; j < numVals; ++j)
        {
            double value = vArray.getDouble(vArray.getIndex().set(j));
            // A single NaN anywhere rejects the axis.
            if (Double.isNaN(value))
            {
                LOGGER.trace("Could not verify monotonic due to presence of NaN,");
                return false;
            }
            values[j] = value;
        }
        
        // The direction comes from the first pair, and equal first values count as decreasing, so
        // [0, 0, 1] fails. Later equal neighbours are allowed, so [0, 1, 1, 2] passes.
        boolean increasing = values[1] > values[0];
        for (int j = 2; j < numVals; ++j)
        {
            if (increasing)
            {
                if (values[j] < values[j-1])
                    return false;
            }
            else
            {
                if (values[j] > values[j-1])
                    return false;
            }
            
        }
        
        return true;
    }
    
    
    // ---------------------------------------------------------
    
    
    
    public static NcCoordinateVarType getCoordinateVarType(
        VariableDS      varDS)
    {
        // Only the full lowercased names "longitude" and "latitude" match; shorter names rely on
        // the units test. Longitude is tested first, so a variable matching both checks is
        // LONGITUDE.
        String lcname = varDS.getShortName().toLowerCase();
        String unitsStr = NcVarUtils.getUnitsString(varDS);
        
        if (lcname.equals("longitude") || NcUnitUtils.isDegreesEast(unitsStr))
            return NcCoordinateVarType.LONGITUDE;
        if (lcname.equals("latitude") || NcUnitUtils.isDegreesNorth(unitsStr))
            return NcCoordinateVarType.LATITUDE;
        
        // Vertical coordinate
        if (NcVarUtils.isPressure(varDS) || NcVarUtils.isHeight(varDS) || NcVarUtils.isDepth(varDS))
            return NcCoordinateVarType.VERTICAL;
        
        return NcCoordinateVarType.NONE;
    }
    
    
    
    // ---------------------------------------------------------
    
    private NcVarTypeDetector()
    {}
}
