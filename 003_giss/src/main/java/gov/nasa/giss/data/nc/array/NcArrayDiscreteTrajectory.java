package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcGeometryType;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.data.nc.gridder.NcGridderFeatureTypeTrajectory;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.time.TimeFormatter;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;

/**
 * <p>
 * Class {@code NcArrayDiscreteTrajectory} models a variable that resides in a netCDF
 * file that has discrete "trajectory" geometry and whose lon/lat/time
 * coordinate variables are all associated (in some way, either via CF
 * Coordinate System object, or Coordinates attribute, or some other
 * combination). These three are applicable:<br>
 * 1) A single trajectory whose coordinates are all straight variables (times
 * may be CV but not necessarily)<br>
 * 2) All coordinates are 2-dim vars, representing multiple trajectories<br>
 * 3) Lon and lat are 2-dim vars, and time is either multidim or 1-dim,
 * representing multiple trajectories<br>
 * </p>
 *
 */
public class NcArrayDiscreteTrajectory extends NcArray {

  private static final Logger LOGGER 
        = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );
  
  /**
   * A coarse classification of the trajectory content. That content is one of these<br>
   * 1) All coords are straight 1-dim variables<br>
   * 2) Lon, lat, and time are all 2-dim variables. First dim is "instance",
   * second dim is the element/obs/time/whatever.<br>
   * 3) Lon and lat are 2-dim arrays: [instance, elem]. Time may be 1-dim [elem].<br>
   */
  private enum TContent { SINGLE, MULTI_CF, MULTI_TIME1D };

  private TContent tcontent_ = TContent.SINGLE;
  
  /** coordinate variable container. */
  private VariableDS lonVarDS_;
  /** coordinate variable container. */
  private VariableDS latVarDS_;
  /** coordinate variable container. */
  private VariableDS timeVarDS_;
  
  /** coordinate array. */
  private Array lonArray_;
  /** coordinate array. */
  private Array latArray_;
  /** coordinate array. */
  private Array timeArray_;
  
  /** Multipurpose index for use when reading lon/lat. 
   * !!Not thread-safe!! */
  private Index llCVIndex_;
  
  /** Multipurpose index for use when reading time, if it's a different index
   * than llCVIndex_.
   * !!Not thread-safe!! */
  private Index timeCVIndex_;
  
  /** True if the time coordinate variable is numeric (or absent). */
  private boolean timeVarIsNumeric_;
  
  /** True if the time coordinate variable has a floating-point data type. */
  private boolean timeVarIsFloat_;
  
  /** If relative-time, the time formatter. */
  private TimeFormatter timeParser_;
  
  /** 
   * Index within ncvar's coordinate dimensions array where the observation
   * dim is found. */
  protected int elemDimNum_ = -1;

  /** 
   * Index within ncvar's coordinate dimensions array where the trajectory
   * "instance" dim is found. */
  private int instanceDimNum_ = -1;
 
  /** 
   * Index within the coordinate variables' coordinate dimensions array where the 
   * trajectory "instance" dim is found. */
  private int cvInstanceDimNum_ = -1;
  
  /** The observations/elements axis. */
  protected NcAxis elemAxis_;

  /** Number of elements along the elements axis. */
  private int elemAxisLength_ = -1;
  
  /** Current trajectory instance (if applicable). */
  private int crntInstance_;
  
  /**
   * If true, then the coordinate variables must be re-read.
   */
  private boolean needsCVSlice_ = true;
  
  /**
   * Creates a new {@code NcArrayDiscreteTrajectory} instance.
   *
   * @param ncvar {@link NcVariable} to model; must have discrete trajectory
   * geometry
   * @throws NcException if {@code ncvar} isnot a well-formed discrete
   * trajectory variable
   */
  public NcArrayDiscreteTrajectory(NcVariable ncvar) throws NcException {
    super(ncvar);
    initMe();
  }
  
  private final void initMe() {
    // Coordinates come back as {lon, lat, time}. Time may be null, and lon/lat have already passed
    // validateCoordinateVars.
    VariableDS[] gridvars = getCoordinateVars( dataset_, njvarDS_ );
    if( gridvars == null )
      throw new NcException("Got null retrieving LON/LAT coordinate variable(s)" );
    lonVarDS_ = gridvars[0];
    latVarDS_ = gridvars[1];
    timeVarDS_ = gridvars[2];
    Dimension elemAxisDim = null, instanceAxisDim = null;
    int llRank = lonVarDS_.getRank();
    LOGGER.trace("llRank {}", llRank );
    switch( llRank ) {
      case 1: {
        tcontent_ = TContent.SINGLE;
        elemAxisDim = lonVarDS_.getDimension( 0 );
        break;
      }
      case 2: {
        Dimension time1d = null;
        if( timeVarDS_ == null ) {
          tcontent_ = TContent.MULTI_TIME1D;
        } else if( timeVarDS_.getRank() == 1 ) {
          tcontent_ = TContent.MULTI_TIME1D;
          // Only a relative-time variable's dimension is used to pick out the element dimension;
          // otherwise the choice rests on dimension names.
          if( NcVarUtils.isRelativeTimeVar(null, timeVarDS_) )
            time1d = timeVarDS_.getDimension(0);
        } else {
          // MULTI_CF takes time's second dimension as the element dimension, but the loop below
          // may still override it by name.
          tcontent_ = TContent.MULTI_CF;
          elemAxisDim = timeVarDS_.getDimension(1);
          cvInstanceDimNum_ = 0;
        }
        // A lon dimension is the element dimension if it is the 1-dim relative-time dimension or
        // has a recognized element name. The other lon dimension is then the instance dimension.
        for(int i=0 ; i<2 ; i++ ) {
          Dimension dd = lonVarDS_.getDimension( i );
          if(   null != time1d && dd == time1d 
            || isElementDimensionName( dd.getShortName() ) ) {
            elemAxisDim = dd;
            cvInstanceDimNum_ = 1 - i;
            break;
          }
        }
        // With no match, dimension 1 is taken as the element dimension and dimension 0 as the
        // instance dimension.
        if( elemAxisDim == null ) {
          elemAxisDim = lonVarDS_.getDimension( 1 );
          cvInstanceDimNum_ = 0;
        }
        instanceAxisDim = lonVarDS_.getDimension( cvInstanceDimNum_ );
        break;
      }
      default:
        throw new NcException("CVs have unexpected rank: " + llRank );
    }
    LOGGER.trace("elemAxisDim {}", elemAxisDim );
    
    if( null != timeVarDS_ ) {
      DataType dtype = timeVarDS_.getDataType();
      timeVarIsNumeric_ = dtype.isNumeric();
      timeVarIsFloat_ = dtype.isFloatingPoint();
      if( timeVarIsNumeric_ && NcVarUtils.isRelativeTimeVar( dataset_, timeVarDS_ ) ) {
        try {
          timeParser_ = NcVarUtils.getRelativeTimeHandler( dataset_, timeVarDS_ );
        } catch( Exception exc ) {
          LOGGER.debug("Could not construct relative-time parser");
        }
      }
    } else timeVarIsNumeric_ = true;

    if( elemAxisDim == null )
      throw new NcException("Got null for trajectory's obs/time dimension" );
    String elemAxisName = elemAxisDim.getShortName();
    elemAxisLength_ = elemAxisDim.getLength();
    LOGGER.trace("elem axis {}, {}", elemAxisName, elemAxisLength_ );
    
    elemAxis_ = new NcAxis( NcAxisType.TIME, elemAxisName, elemAxisLength_ );
    
    LOGGER.trace("look for dim {}", elemAxisName );
    // Looks the dimension up by name first, then by the Dimension object.
    if( null != elemAxisName ) elemDimNum_ = findDimensionIndex( elemAxisName ); 
    // also look by dimension object
    if( elemDimNum_ < 0 ) 
      elemDimNum_ = NcVarUtils.findDimensionIndex( ncvar_, elemAxisDim );
    
    // The data variable must span the same element dimension as its lon/lat coordinates, or there
    // is nothing to index along.
    if( elemDimNum_ < 0 ) 
      throw new NcException("Lon/lat coordinates use dimension '" + elemAxisName +
              "', but trajectory does not." );
    
    // Only the multi-trajectory layouts have an instance dimension to track in setSliceIndex.
    if( tcontent_ != TContent.SINGLE ) {
      if( instanceAxisDim == null )
        throw new NcException("Got null for trajectory's instance dimension" );
      String instanceAxisName = instanceAxisDim.getShortName();
      instanceDimNum_ = findDimensionIndex( instanceAxisName );
    }

    rank_ = njvarDS_.getRank();
    shape_ = njvarDS_.getShape();
  }
  
  /**
   * Internal function to create the dimensions array. This is called
   * only if needed.
   */
  @Override
  protected void createFreeDimensions() {
    if( null != dimensions_ ) return;
    dimensions_ = new NcDimension[ rank_ ];
    for(int i=0 ; i<rank_ ; i++ ) {
      // The element dimension is left null because it is spanned by the element axis rather than
      // offered as a free dimension.
      if( i == elemDimNum_ ) dimensions_[i] = null;
      else dimensions_[i] = ncvar_.getDimension(i);
    }
  }
  
  /**
   * Returns the number of elements along the "elements" axis.
   *
   * @return the number of elements along the "elements" axis
   */
  public int getLength() { return elemAxisLength_; }
  
  /**
   * Returns the element axis for this {@code NcArray.}
   *
   * @return the element axis for this {@code NcArray}
   */
  public NcAxis getAxis() { return elemAxis_; }
  
  /**
   * Returns the index into the source variable's dimension set for the
   * element axis.
   *
   * @return the index into the source variable's dimension set for the
   * element axis
   */
  public int getDimensionIndex() { return elemDimNum_; }
  
  /**
   * Get the longitude/latitude point at index i along the elements/obs
   * axis.
   *
   * @param index index along the elements axis
   * to look up longitude
   * @return the longitude/latitude point in the given index, or {@code null}
   * if the index is out of range, if that longitude or latitude = {@code NaN},
   * or if the longitude is beyond +/-7200
   */
  public PointLL lonLatAt(int index) {
    if( index < 0 || index >= elemAxisLength_ ) return null;
    if( needsCVSlice_ || lonArray_ == null ) doCVSlice();
    try {
      // An index the coordinate array cannot hold is logged and yields null rather than an
      // exception.
      llCVIndex_.set( index );
    } catch( Exception exc ) {
      LOGGER.debug("Exception! index {}, lcvIndex {}", index, llCVIndex_ );
      return null;
    }
    double lon = lonArray_.getDouble( llCVIndex_ );
    double lat = latArray_.getDouble( llCVIndex_ );
    if( Double.isNaN( lon ) || Double.isNaN( lat ) ) return null;
    // Longitudes beyond +/-7200 are rejected rather than wrapped.
    if( lon > 7200 || lon < -7200 ) return null;
    return new PointLL( lon, lat );
  }
  
  /**
   * Get the time value at index i along the elements axis.
   * If no time variable exists, then the returned value is a
   * count along the elements axis.
   *
   * @param index index along the elements axis
   * to look up longitude
   * @return the time at the given index, formatted by the relative-time
   * parser if there is one, otherwise a Long or Double for numeric
   * time variables, or some kind of "object" for other varieties
   */
  public Object timeAt(int index) {
    if( index < 0 || index >= elemAxisLength_ ) return null;
    // Without a time variable, the time is the boxed element index.
    if( null == timeVarDS_ ) return index;
    if( needsCVSlice_ || timeArray_ == null ) doCVSlice();
    try {
      timeCVIndex_.set( index );
    } catch( Exception exc ) {
      LOGGER.debug("Exception! {}", exc );
      LOGGER.debug("index {}, tcvIndex {}", index, timeCVIndex_ );
      return null;
    }
    Object tval = null;
    // Checked before the numeric branch because floating-point types are also numeric.
    if( timeVarIsFloat_ ) {
      tval = timeArray_.getDouble( timeCVIndex_ );
      if( null != timeParser_ )
        tval = timeParser_.format( (double) tval );
    } else if( timeVarIsNumeric_ ) {
      tval = timeArray_.getLong( timeCVIndex_ );
      if( null != timeParser_ )
        tval = timeParser_.format( (long) tval );
    } else {
      tval = timeArray_.getObject( timeCVIndex_ );
    }
    return tval;
  }
  
  /**
    * returns the value of the variable at the given index.
    *
    * @param index the index of the value in this axis
    * @return the value of the variable at the given index
    * @throws NcException if an error occurs during retrieving
    * the value
    * @throws IndexOutOfBoundsException if the index is out of range
    */
  public double valueAt(int index) {
    if( index < 0 || index >= elemAxisLength_ )
      throw new IndexOutOfBoundsException("Index out of range: " 
                + index + " : " + elemAxisLength_ );
    if( needsSlice_ || slice_ == null ) doSlice();
    try {
      return getDoubleFromSlice( index );
    } catch( Exception exc ) {
      if( LOGGER.isTraceEnabled() ) exc.printStackTrace();
      // Any read or index failure reaches the caller as an NcException.
      throw new NcException( exc.toString() );
    }
  }

  /**
   * Defines the slice for this array.
   *
   * @param dimNum array dimension index
   * @param index index along dimension {@code index}
   */
  @Override
  public void setSliceIndex( int dimNum, int index ) {
    super.setSliceIndex( dimNum, index );
    // A single trajectory's coordinates do not depend on any slice index.
    if( tcontent_ == TContent.SINGLE ) return;
    // Only a change of the instance index changes which row of the coordinate variables applies.
    // Other dimensions leave them valid.
    if( dimNum == instanceDimNum_ ) {
      needsCVSlice_ = true;
      crntInstance_ = index;
    }
  }
  
  /**
   * Slices variable based on current indices.
   *
   * @throws NcException if an error occurs
   */
  private void doSlice() throws NcException {
    synchronized( this ) {
      int[] sOrigin = new int[ rank_ ];
      int[] sShape = new int[ rank_ ];
      try {
        // Set before reading so that, if the read throws, the slice is still marked stale and the
        // next call tries again.
        needsSlice_ = true;
        for(int i=0 ; i<rank_ ; i++ ) {
          sOrigin[i] = sIndex_[i];
          sShape[i] = 1;
        }
        // Every dimension but the element dimension is fixed at the current slice index; the
        // element dimension spans its full length. Example: var [traj=10, obs=100], elemDimNum_ =
        // 1, sIndex_ = {4, x} gives origin {4,0} and shape {1,100}.
        sOrigin[ elemDimNum_ ] = 0;
        sShape[ elemDimNum_ ] = elemAxisLength_;
        slice_ = njvarDS_.read( sOrigin, sShape );
        sliceIdx_ = slice_.getIndex();
        needsSlice_ = false;
      } catch( Exception exc) {
        LOGGER.debug("EDM {}, length {}", elemDimNum_, elemAxisLength_ );
        if( LOGGER.isTraceEnabled() )
          exc.printStackTrace();
        throw new NcException("Do Slice - " + exc.toString() );
      }
    }
  }
  
  /**
   * Reads the coordinate variables for the current trajectory instance.
   *
   * @throws NcException if an error occurs
   */
  private void doCVSlice() throws NcException {
    synchronized( this ) {
      try {
        if( tcontent_ == TContent.SINGLE ) {
          if( lonArray_ == null ) {
            lonArray_ = lonVarDS_.read();
            latArray_ = latVarDS_.read();
            llCVIndex_ = lonArray_.getIndex();
          }
          if( null != timeVarDS_ ) {
            timeArray_ = timeVarDS_.read();
            // In the single case lon, lat and time all have one dimension of the same length, so
            // one index serves all three.
            timeCVIndex_ = llCVIndex_;
          }
        } else {
          /* Read only the current instance's portion of each 
           * coordinate variable. */
          int llrank = lonVarDS_.getRank();
          int[] sOrigin = new int[ llrank ];
          int[] sShape = new int[ llrank ];
          for(int i=0 ; i<llrank ; i++ ) {
            sOrigin[i] = 0;
            sShape[i] = 1;
          }
          sOrigin[ cvInstanceDimNum_ ] = crntInstance_;
          // the CVs are 2-dim; the element dim is the one that is not the instance dim
          sShape[ 1 - cvInstanceDimNum_ ] = elemAxisLength_;
          // reduce() drops the length-1 instance dimension, leaving a 1-dim array that a single
          // element index can address.
          lonArray_ = lonVarDS_.read( sOrigin, sShape ).reduce( cvInstanceDimNum_ );
          latArray_ = latVarDS_.read( sOrigin, sShape ).reduce( cvInstanceDimNum_ );
          llCVIndex_ = lonArray_.getIndex();
          if( null != timeVarDS_ ) {
            if( tcontent_ == TContent.MULTI_TIME1D ) {
              // A 1-dim time variable has no instance dimension, so it is read whole and gets its
              // own index rather than sharing llCVIndex_.
              timeArray_ = timeVarDS_.read();
              timeCVIndex_ = timeArray_.getIndex();
            } else {
              timeArray_ = timeVarDS_.read( sOrigin, sShape ).reduce( cvInstanceDimNum_ );
              // Time has the same [instance, elem] layout as lon/lat, so the reduced arrays have
              // the same shape and can share one index.
              timeCVIndex_ = llCVIndex_;
            }
          }
        }
      } catch( Exception exc ) {
        LOGGER.warn("Unable to read trajectory coordinate vars: {}", exc.toString());
        if( LOGGER.isTraceEnabled() ) exc.printStackTrace();
        throw new NcException("Unable to read coordinate vars: " + exc.toString() );
      }
      // Cleared only after every read succeeds, so a failed read leaves the flag set and the next
      // lookup retries.
      needsCVSlice_ = false;
    }
  }
  
  /**
   * Finds the miniumim and maximum values in one pass and caches 
   * those values. 
   */
  @Override
  protected void findExtrema() {
    double[] range = getActualRange();
    if( range != null ) {
      minimum_ = range[0];
      maximum_ = range[1];
      needsExtrema_ = false;
      return;
    }
    minimum_ = Double.POSITIVE_INFINITY;
    maximum_ = Double.NEGATIVE_INFINITY;
    try {
      for( int j=0 ; j<elemAxisLength_ ; j++ ) {
        double value = valueAt( j );
        if( isMissingOrInvalid( value ) ) continue;
        // Holds only before the first valid value, since the bounds start at +inf/-inf, so that
        // value seeds both bounds.
        if( maximum_ < minimum_ ) {
          minimum_ = maximum_ = value;
        } else if( value < minimum_ ) {
          minimum_ = value;
        } else if( value > maximum_ ) {
          maximum_ = value;
        }
      }
    } catch( Exception exc ) {
      LOGGER.warn("Exception obtaining min and max values: {}", exc.toString() );
      if( LOGGER.isDebugEnabled() )
        LOGGER.error("{}", exc.toString() );
      minimum_ = maximum_ = Double.NaN;
      return;
    }
    // No valid values leaves minimum_ at +inf, and both bounds become NaN.
    if( Double.isInfinite( minimum_ ) ) minimum_ = maximum_ = Double.NaN;
    needsExtrema_ = false;
  }
  
  /**
   * Value at a single index along the element axis of the current slice,
   * with scale/offset and unsigned handling.
   */
  private double getDoubleFromSlice( int index) {
    // The slice keeps rank_ dimensions, all of length 1 except the element dimension, so every
    // other position is 0.
    int[] ss = new int[ rank_ ];
    for(int i=0 ; i<rank_ ; i++ ) ss[i] = 0;
    ss[ elemDimNum_ ] = index;
    
    sliceIdx_.set( ss );
    return NcArrayUtils.getDoubleFromSlice( slice_, sliceIdx_, 
              hasScaleOffset_, isUnsigned_ );
  }
  
  /**
   * Issues a {@link NcGridder} appropriate for the subclass represented by 
   * this object. 
   * @return an appropriate {@code NcGridder}
   */
  @Override
  public NcGridder getGridder() {
    return new NcGridderFeatureTypeTrajectory();
  }
  
  /**
   * Describes the cell at the given grid indices with the given format and the
   * given string-builder reference.
   *
   * @param sb string-builder reference
   * @param valFormat value-format specifier
   * @param index grid indices, one for each dimension of the grid
   */
  @Override
  public void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index) {
    Objects.requireNonNull( index, "Cell index cannot be null.");
    sb.append("Not yet implemented");
  }
  
  /**
   * Tests if the given variable probably represents a compliant trajectory
   * variable.
   *
   * @param ncd {@link NcDataset} reference
   * @param varDS the variable to test
   * @param requireFeatureType if true, then will return {@code false} if
   * feature type attribute is not {@code trajectory}
   * @return true if this is likely to be a well-formed Trajectory variable;
   * false if not
   */
  public static boolean canGridVariable(NcDataset ncd, VariableDS varDS, boolean requireFeatureType ) {
    LOGGER.trace("=======");
    LOGGER.trace("var {}", varDS.getShortName() );
    NcGeometryType geometry = ncd.getGeometry();
    if( requireFeatureType ) {
      if( (   geometry != NcGeometryType.TRAJECTORY 
           && geometry != NcGeometryType.TRAJECTORY_PROFILE ) ) {
        LOGGER.debug("Feature type attribute req'd but global "
                + "metadata does not specify FT trajectory" );
        return false;
      }
    } else {
      // Without the requirement, only an explicit non-trajectory geometry is rejected. Any other
      // geometry, including none, goes on to the coordinate search.
      if( (   geometry == NcGeometryType.POINT
           || geometry == NcGeometryType.TIME_SERIES 
           || geometry == NcGeometryType.PROFILE
           || geometry == NcGeometryType.TIME_SERIES_PROFILE ) ) {
        LOGGER.debug("Discrete feature type is specified but is not a trajectory.");
        return false;
      }
    }
    // A variable qualifies only if its lon/lat coordinates can be found and validated.
    return getCoordinateVars(ncd, varDS ) != null;
  }
  
  private static VariableDS[] getCoordinateVars(NcDataset ncd, VariableDS varDS) {
    // first consider coordinate system
    VariableDS[] vars = getCoordinateVarsCS( varDS );
    if( vars != null ) return vars;
    
    // otherwise look without a coordinate system
    return getCoordinateVarsNoCS( ncd, varDS );
  }
  
  private static VariableDS[] getCoordinateVarsCS(VariableDS varDS) {

    List<CoordinateSystem> csList = varDS.getCoordinateSystems();
    if( csList == null ) {
      LOGGER.trace("csList is null");
      return null;
    }
    LOGGER.trace("csList size {}", csList.size() );
    if( csList.isEmpty() ) return null;
    
    // extract from the first coordinate system
    CoordinateSystem cs = csList.get(0);
    if( cs == null ) {
      LOGGER.trace("cs is null", cs );
      return null;
    }
    
    LOGGER.trace("cs {}", cs );
    LOGGER.trace("Coordinate system found" );
    CoordinateAxis lonCV = cs.getLonAxis();
    CoordinateAxis latCV = cs.getLatAxis();
    CoordinateAxis timeCV = cs.getTaxis();
    LOGGER.trace("lon {}, lat {}, time {}", lonCV != null, latCV != null, timeCV != null );
    if( lonCV != null && latCV != null ) {
      boolean good = validateCoordinateVars( varDS, lonCV, latCV, timeCV );
      if( good ) return new VariableDS[]{ lonCV, latCV, timeCV };
    }
    return null;
  }
  
  private static VariableDS[] getCoordinateVarsNoCS(NcDataset ncd, VariableDS varDS) {
    String[] tokens = NcVarUtils.parseCoordinatesAttribute( varDS );
    LOGGER.trace("tokens? {}", tokens != null );
    if( tokens != null && tokens.length != 0 ) {
      // Tries the names as given, then the same names prefixed by the variable's own group path
      // and by that group's parent.
      VariableDS[] vars = getCoordinateVarsAtPath( ncd, tokens );
      if( vars == null ) {
        vars = getCoordinateVarsUpOneLevel( ncd, varDS, tokens );
      }
      if( vars == null ) return null;
      boolean good = validateCoordinateVars( varDS, vars[0], vars[1], vars[2] );
      if( good ) return new VariableDS[]{ vars[0], vars[1], vars[2] };
      return null;
    }
    if( ncd.isHdfeos() ) {
      VariableDS[] vars = getCoordinateVarsHdfeos( ncd, varDS );
      if( vars != null ) return vars;
    }
    return null;
  }
  
  private static VariableDS[] getCoordinateVarsHdfeos(NcDataset ncd, VariableDS varDS) {
    LOGGER.trace("");
    // Fixed HDF-EOS names, tried in the variable's group, then its parent group, then the sibling
    // geolocation group.
    String[] tokens = new String[] { "Longitude", "Latitude", "Time" };
    Group grp = varDS.getParentGroup();
    String grpPath = grp.getFullName();
    
    // do the typical way
    VariableDS[] vars = getCoordinateVarsInGroup( ncd, varDS, grp, tokens );
    if( vars != null 
        && validateCoordinateVars( varDS, vars[0], vars[1], vars[2] ) ) 
      return vars; 
    vars = null;
    
    // or if we're still here, walk up the group just one level
    Group pgrp = grp.getParentGroup();
    if( pgrp == null ) return null;
    vars = getCoordinateVarsInGroup( ncd, varDS, pgrp, tokens );
    if( vars != null
        && validateCoordinateVars( varDS, vars[0], vars[1], vars[2] ) ) 
      return vars; 
    vars = null;
    
    // or else the special hdfeos location
    if( grpPath.endsWith("Data_Fields") ) {
      String altgrpPath = grpPath.replace( "Data_Fields", "Geolocation_Fields" );
      vars = getCoordinateVarsInGroup( ncd, varDS, altgrpPath, tokens );
      if( vars != null
        && validateCoordinateVars( varDS, vars[0], vars[1], vars[2] ) ) 
        return vars; 
    }
    
    return null;
  }

  private static VariableDS[] getCoordinateVarsAtPath(NcDataset ncd,
          String[] tokens) {
    
    VariableDS lonVarDS = null, latVarDS = null, timeVarDS = null;
    for( String token : tokens ) {
      VariableDS tokenVar = ncd.getNjVariable( token );
      if( tokenVar == null ) continue;
      // A later token that matches the same role replaces an earlier match. Lon is tested before
      // lat, so a variable matching both is taken as lon.
      String lcname = tokenVar.getShortName().toLowerCase(), unitsStr = NcVarUtils.getUnitsString( tokenVar );
      if( "longitude".equals( lcname ) 
        || "lon".equals( lcname ) 
        || NcUnitUtils.isDegreesEast( unitsStr ) ) {
        lonVarDS = tokenVar;
      } else if( 
             "latitude".equals( lcname ) 
          || "lat".equals( lcname ) 
          || NcUnitUtils.isDegreesNorth( unitsStr ) ) {
        latVarDS = tokenVar;
      } else if( NcVarUtils.isRelativeTimeVar(ncd, tokenVar) ) {
        timeVarDS = tokenVar;
      } else {
        Attribute a = tokenVar.findAttributeIgnoreCase("standard_name");
        if( a != null ) {
          String stdname = a.getStringValue().toLowerCase();
          if( "time".equals(stdname) ) timeVarDS = tokenVar;
        }
      }
    }
    // Unlike the group search, this lookup fails without a time variable.
    if( lonVarDS == null || latVarDS == null 
        || timeVarDS == null ) return null;
    return new VariableDS[]{ lonVarDS, latVarDS, timeVarDS };
  }

  private static VariableDS[] getCoordinateVarsInGroup(NcDataset ncd, 
          VariableDS varDS, String... tokens) {
    Group grp = varDS.getParentGroup();
    String grpPath = grp.getFullName();
    return getCoordinateVarsInGroup( ncd, varDS, grpPath, tokens );
  }

  private static VariableDS[] getCoordinateVarsInGroup(NcDataset ncd, 
          VariableDS varDS, Group njgrp, String... tokens) {
    if( njgrp == null ) return null;
    String grpPath = njgrp.getFullName();
    return getCoordinateVarsInGroup( ncd, varDS, grpPath, tokens );
  }
  
  private static VariableDS[] getCoordinateVarsInGroup(NcDataset ncd, 
          VariableDS varDS, String grpPath, String... tokens) {
    // Only the first token is checked: a token that already holds a path is not prefixed with a
    // group.
    if( tokens[0].lastIndexOf('/') >= 0 ) return null;
    String[] tokens2 = new String[ tokens.length ];
    for( int i=0 ; i<tokens.length ; i++ ) {
      // The root group has an empty path, and then the bare names are used.
      tokens2[i] = grpPath.length() > 0
         ? grpPath + "/" + tokens[i] : tokens[i];
    }
    VariableDS lonVarDS = null, latVarDS = null, timeVarDS = null;
    for( String token : tokens2 ) {
      VariableDS tokenVar = ncd.getNjVariable( token );
      if( tokenVar == null ) continue;
      String lcname = tokenVar.getShortName().toLowerCase(), unitsStr = NcVarUtils.getUnitsString( tokenVar );
      if( "longitude".equals( lcname )
        || NcUnitUtils.isDegreesEast( unitsStr ) ) {
        lonVarDS = tokenVar;
      } else if( "latitude".equals( lcname )
          || NcUnitUtils.isDegreesNorth( unitsStr ) ) {
        latVarDS = tokenVar;
      } else if( NcVarUtils.isRelativeTimeVar(ncd, tokenVar) ) {
        timeVarDS = tokenVar;
      } else {
        Attribute a = tokenVar.findAttributeIgnoreCase("standard_name");
        if( a != null ) {
          String stdname = a.getStringValue().toLowerCase();
          if( "time".equals(stdname) ) timeVarDS = tokenVar;
        }
      }
    }
    // Time may be null here; lon and lat are required.
    if( lonVarDS == null || latVarDS == null ) return null;
    return new VariableDS[]{ lonVarDS, latVarDS, timeVarDS };
  }
  
  private static VariableDS[] getCoordinateVarsUpOneLevel(NcDataset ncd, 
          VariableDS varDS, String[] tokens) {
    String varFullName = varDS.getFullName();
    int slash = varFullName.lastIndexOf('/');
    if( slash < 0 ) return null;
    if( tokens[0].lastIndexOf('/') >= 0 ) return null;
    String[] tokens2 = new String[ tokens.length ];
    for( int i=0 ; i<tokens.length ; i++ ) {
      // Example: variable "a/b/v" with token "lon" gives "a/b/lon", and then "a/lon" below.
      tokens2[i] = varFullName.substring(0, slash+1) + tokens[i];
    }
    VariableDS[] vars = getCoordinateVarsAtPath( ncd, tokens2 );
    if( vars != null ) return vars;
    
    // and that failed, so up two levels
    String pgroup = varFullName.substring( 0, slash );
    int pslash =pgroup.lastIndexOf('/');
    // Requires pslash > 0, so a slash at position 0 gives no further level.
    if( pslash > 0 ) {
     for( int i=0 ; i<tokens.length ; i++ )
        tokens2[i] = varFullName.substring(0, pslash+1) + tokens[i];
     vars = getCoordinateVarsAtPath( ncd, tokens2 );
    } else vars = null;
    return vars;
  }
  
  private static boolean validateCoordinateVars(VariableDS varDS, 
          VariableDS lonCV, VariableDS latCV, VariableDS timeCV ) {
    
    Objects.requireNonNull( lonCV, "lon CV cannot be null" );
    Objects.requireNonNull( latCV, "lat CV cannot be null" );
    
    boolean nullTime = timeCV == null;
    if( nullTime )
      LOGGER.trace("time CV is null, but we'll try to work with it" );
    
    int lonRank = lonCV.getRank(), latRank = latCV.getRank(), timeRank = nullTime ? 0 : timeCV.getRank();    
    LOGGER.trace("ranks lon {}, lat {}, time {}", lonRank, latRank, timeRank );
    
    // ranks of lon and lat must match
    if( lonRank != latRank ) return false;
    // leading (or only) dimension must be the same
    Dimension dd1 = lonCV.getDimension( 0 ), dd2 = latCV.getDimension( 0 ); 
    if( !dd1.equals( dd2 ) ) return false;
    // The shared leading lon/lat dimension must also be a dimension of the data variable.
    int didx = NcVarUtils.findDimensionIndex( varDS, dd1 );
    if( didx < 0 ) return false;

    // Time rank is 0 when time is absent. Example: lon rank 2 with time rank 1 is multiXTraj. Any
    // other mix, such as lon rank 3 or lon rank 1 with time rank 2, fails validation.
    boolean singleTraj = lonRank == 1 && timeRank < 2;
    boolean multiCFTraj = lonRank == 2 && timeRank == 2;
    boolean multiXTraj = lonRank == 2 && timeRank < 2;
    boolean good = false;
    try {
      if( singleTraj ) {
        good = validateSingleTrajectory( lonCV, latCV, timeCV );
      } else if( multiCFTraj ) {
        good = validateMultiTrajectoryCF( lonCV, latCV, timeCV );
      } else if( multiXTraj ) {
        good = validateMultiTrajectoryX( lonCV, latCV, timeCV );
      }
    } catch( Exception exc ) { return false; }
    return good;
  }

  private static boolean validateSingleTrajectory( 
            VariableDS lonCV, VariableDS latCV, VariableDS timeCV ) {
    LOGGER.trace("");
    // lon and lat dim dim0 must match
    Dimension londd = lonCV.getDimension( 0 );
    Dimension latdd = latCV.getDimension( 0 );
    if( !londd.equals( latdd ) ) {
      LOGGER.trace("Lon londd does not match lat latdd" );
      return false;
    }
    // time is optional, but if present its dimension must match
    if( timeCV != null ) {
      Dimension timedd = timeCV.getDimension( 0 );
      if( !londd.equals( timedd ) ) {
        LOGGER.trace("Lon londd does not match time timedd" );
        return false;
      }
      boolean isTimeCV = NcVarUtils.isRelativeTimeVar( null, timeCV );
      LOGGER.trace("isTimeCV {}", isTimeCV);
      if( isTimeCV ) return true;
    }
    
    // no relative-time CV; just report whether the dimension name is recognized
    if( LOGGER.isTraceEnabled() ) {
      String dname = londd.getShortName();
      boolean isGoodDname = dname != null && isElementDimensionName( dname );
      LOGGER.trace("londd {} has recognized element name {}", 
              dname, isGoodDname );
    }
    // Returns true once the dimensions match; the element-name test above only affects logging.
    return true;
  }

  private static boolean validateMultiTrajectoryCF( 
          VariableDS lonCV, VariableDS latCV, VariableDS timeCV) {
    LOGGER.trace("");
    
    // they must all match
    for( int i=0 ; i<2 ; i++ ) {
      Dimension londim = lonCV.getDimension( i );
      Dimension latdim = latCV.getDimension( i );
      Dimension timedim = timeCV.getDimension( i );
      if( !londim.equals(latdim) || !londim.equals(timedim) ) return false;
    }

    // report whether dimension 1 has the name of an "element" dimension
    Dimension dd = lonCV.getDimension( 1 );
    String dname = dd.getShortName();
    boolean isGoodDname = isElementDimensionName( dname );
    LOGGER.trace("londd {} has recognized element name {}", 
            dname, isGoodDname );
    // Returns true once all three share both dimensions; the name test only affects logging.
    return true;
  }

  private static boolean validateMultiTrajectoryX( 
            VariableDS lonCV, VariableDS latCV, VariableDS timeCV) {
    LOGGER.trace("");
    // lon and lat must match
    for( int i=0 ; i<2 ; i++ ) {
      Dimension londim = lonCV.getDimension( i );
      Dimension latdim = latCV.getDimension( i );
      if( !londim.equals(latdim) ) return false;
    }

    if( timeCV != null ) {
      // time's leading dimension must match one of lon's dimensions
      Dimension tdim = timeCV.getDimension( 0 );
      if( !lonCV.getDimension( 0 ).equals( tdim ) ) {
        if( !lonCV.getDimension( 1 ).equals( tdim ) ) return false;
      }
      boolean isTimeCV = NcVarUtils.isRelativeTimeVar( null, timeCV );
      if( isTimeCV ) return true;
      // A non-relative time variable is accepted only if its dimension has a recognized element
      // name.
      return isElementDimensionName( tdim.getShortName() );
    }   
    return true;    
  }

  private static boolean isElementDimensionName(String dname) {
    // Case-insensitive; a null name matches nothing.
    boolean result = "obs".equalsIgnoreCase( dname ) 
      || "sample".equalsIgnoreCase( dname )
      || "elem".equalsIgnoreCase( dname )
      || "element".equalsIgnoreCase( dname )
      || "source".equalsIgnoreCase( dname )
      || "step".equalsIgnoreCase( dname )
      || "tdim".equalsIgnoreCase( dname )
      || "time".equalsIgnoreCase( dname )
      || "vector1".equalsIgnoreCase( dname);
    LOGGER.trace("result {}", result );
    return result;
  }
  
}
