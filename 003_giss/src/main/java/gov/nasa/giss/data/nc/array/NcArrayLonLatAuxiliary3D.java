/*
 * Presents a three-dimensional data variable as a two-dimensional lon/lat grid whose coordinates
 * come from rank-3 auxiliary longitude and latitude variables, where a third "other" dimension
 * selects one coordinate slice. The constructor finds the row, column and other dimensions in both
 * the coordinate and data variables, then reads both coordinate arrays into memory. setSliceIndex
 * records the chosen position along the other dimension, and longitudeAt and latitudeAt use it to
 * read each point. Cell corners are built from each point's 3x3 neighbourhood; the abutment,
 * shared-corner and enclosing-cell queries all rest on those corners or on the point values.
 */
package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.NcAxisType;
import gov.nasa.giss.data.nc.NcDataGrouping;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.data.nc.gridder.NcGridderLonLatAuxiliary;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.text.PrintfFormat;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

public class NcArrayLonLatAuxiliary3D
    extends NcArray2D
    implements NcArrayLonLat, NcArrayLonLatAuxiliary
{
    private static final Logger LOGGER = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() ) ;

    /**
     * The auxiliary coordinate variables, taken from elements 0 and 1 of the result of
     * getCoordinateVars in setAxes.
     */
    private VariableDS lonVarDS_ ;
    private VariableDS latVarDS_ ;

    /**
     * Full contents of the coordinate variables, read once in initMe; every point lookup reads
     * from these in-memory arrays.
     */
    private Array lonArray_ ;
    private Array latArray_ ;

    /**
     * Reused index objects; each longitudeAt or latitudeAt call overwrites their position before
     * reading, so a lookup reads only what that same call set.
     */
    private Index lonIndex_ ;
    private Index latIndex_ ;

    /**
     * Position of the other dimension in the data variable, -1 until setAxes finds it;
     * setSliceIndex compares against it.
     */
    protected int otherDimNum_ = -1 ;

    /**
     * Position of the other dimension in the lon/lat variables, which may differ from its
     * position in the data variable.
     */
    private int oCoordDimNum_ = -1 ;

    /**
     * Position along the other dimension used for coordinate lookups. As an int field it starts at
     * 0, so before any slice is set the first coordinate slice is read.
     */
    protected int otherCoordOffset_ ;

    /**
     * Column and row counts, from the x and y dimension lengths; they bound lonLatAt, the scan in
     * getEnclosingCell and the neighbour clamps in getCellCornerLonLats.
     */
    private int numXs_ ;
    private int numYs_ ;

    /**
     * Order matters: setAxes sets lonVarDS_, latVarDS_ and the axes, and initMe then reads the
     * arrays through those variables.
     */
    public NcArrayLonLatAuxiliary3D( NcVariable ncvar )
        throws NcException
    {
        super( ncvar ) ;
        this.setAxes() ;
        this.measureAxes() ;
        this.initMe() ;
        LOGGER.trace( "rows {}", this.getRowCount() ) ;
        LOGGER.trace( "cols {}", this.getColumnCount() ) ;
    }

    // set up lon,lat axes, x and y dims
    private final void setAxes( )
    {
        // Get the longitude and latitude coordinate variables, with displaced dims.
        VariableDS [] gridvars = NcArrayLonLatAuxiliary.getCoordinateVars(
            this.dataset_, this.ncvar_.getGrouping(), this.njvarDS_, 3
        ) ;
        // A null result means no rank-3 lon/lat pair was found; canGridVariable runs the same
        // lookup to decide whether this class applies.
        if ( gridvars == null )
        {
            throw new NcException( "Got null retrieving LON/LAT coordinate variable(s)." ) ;
        }
        this.lonVarDS_ = gridvars[0] ;
        this.latVarDS_ = gridvars[1] ;

        // Element 2 holds the other dimension's position in the lon variable; elements 0 and 1
        // hold the two grid dimensions, in either order.
        int [] gridVarIndices = NcArrayLonLatAuxiliary.getGridVarDimIndices3D( dataset_, this.lonVarDS_ ) ;
        if ( gridVarIndices == null )
        {
            throw new NcException(
                "Could not isolate the auxiliary grid's 'other' dimension."
            ) ;
        }
        // The smaller grid position becomes the row (y) and the larger the column (x), so rows
        // precede columns in the coordinate arrays, matching the Index.set argument order in
        // longitudeAt and latitudeAt. For example, {2, 1, 0} gives y=1, x=2, o=0.
        int yCoordDimNum =
            Math.min( gridVarIndices[0], gridVarIndices[1] ) ;
        int xCoordDimNum =
            Math.max( gridVarIndices[0], gridVarIndices[1] ) ;
        int oCoordDimNum = this.oCoordDimNum_ = gridVarIndices[2] ;
        LOGGER.trace(
            "coord y {}, x {}, o {}",
            yCoordDimNum, xCoordDimNum, oCoordDimNum
        ) ;

        // Dimensions come from the lon variable only; latitude lookups use the same positions.
        Dimension ydim = this.lonVarDS_.getDimension( yCoordDimNum ) ;
        Dimension xdim = this.lonVarDS_.getDimension( xCoordDimNum ) ;
        Dimension odim = this.lonVarDS_.getDimension( oCoordDimNum ) ;

        LOGGER.trace( "lonVarDS_ {}", this.lonVarDS_ ) ;
        LOGGER.trace( "latVarDS_ {}", this.latVarDS_ ) ;

        String yname = ydim.getShortName() ;
        String xname = xdim.getShortName() ;
        String oname = odim.getShortName() ;

        LOGGER.trace( "names y {}, x {}, o {}", yname,xname,oname ) ;

        // The data variable may order its dimensions differently from the coordinate variables, so
        // each one is located again there; a negative result means it is absent.
        this.xDimNum_ = NcVarUtils.findDimensionIndex( this.njvarDS_, xdim ) ;
        this.yDimNum_ = NcVarUtils.findDimensionIndex( this.njvarDS_, ydim ) ;
        this.otherDimNum_ = NcVarUtils.findDimensionIndex( this.njvarDS_, odim ) ;

        LOGGER.trace(
            "dim x {}, y {}, b {}",
            this.xDimNum_, this.yDimNum_, this.otherDimNum_
        ) ;

        if ( this.xDimNum_ < 0 )
        {
            throw new NcException( "Could not find dimension " + xname ) ;
        }
        if ( this.yDimNum_ < 0 )
        {
            throw new NcException( "Could not find dimension " + yname ) ;
        }
        if ( this.otherDimNum_ < 0 )
        {
            throw new NcException( "Could not find other dimension " + oname ) ;
        }

        // Grid sizes come from the coordinate dimensions, so columns and rows follow the
        // coordinate layout.
        this.numXs_ = xdim.getLength() ;
        this.numYs_ = ydim.getLength() ;
        int numOs = odim.getLength() ;

        // Columns form the GEOX axis and rows the GEOY axis, each named after its coordinate
        // dimension.
        this.xAxis_ = new NcAxis( NcAxisType.GEOX, xname, this.numXs_) ;
        this.yAxis_ = new NcAxis( NcAxisType.GEOY, yname, this.numYs_ ) ;
    }

    // initialize lon, lat values and coordinate axes
    private final void initMe( )
    {
        // both coordinate variables must be present
        if ( this.lonVarDS_ == null )
        {
            throw new NcException( "Auxiliary grid has null lon var" ) ;
        }
        if ( this.latVarDS_ == null )
        {
            throw new NcException( "Auxiliary grid has null lat var" ) ;
        }

        // load the lon coordinate values
        try
        {
            // The whole lon variable is read in one call. The three-argument Index.set calls in
            // longitudeAt need an array and index of rank 3.
            this.lonArray_ = this.lonVarDS_.read() ;
            this.lonIndex_ = this.lonArray_.getIndex() ;

            int vrank = this.lonVarDS_.getRank() ;
            int arank = this.lonArray_.getRank() ;
            int irank = this.lonIndex_.getRank() ;
            if ( (vrank != 3) || (arank != 3) || (irank != 3) )
            {
                throw new NcException( "Lon coordinates variable/array does not have rank 3." ) ;
            }
        }
        catch ( Exception exc )
        {
            throw new NcException( "Could not read lon axis array" ) ;
        }

        // load the lat coordinate values
        try
        {
            // The lat array is read whole in the same way and keeps its own index, so the lon and
            // lat lookups never share an Index.
            this.latArray_ = this.latVarDS_.read() ;
            this.latIndex_ = this.latArray_.getIndex() ;
        }
        catch ( Exception exc )
        {
            throw new NcException( "Could not read lat axis array" ) ;
        }
    }

    /**
     * When the slice changes along the other dimension, the offset is also kept for coordinate
     * lookups, so lon/lat follow the data slice. For example, with otherDimNum_=2 and
     * oCoordDimNum_=2, setSliceIndex(2, 4) makes longitudeAt(c, r) read lonArray_ at (r, c, 4).
     */
    @Override
    public void setSliceIndex( int dimNum, int index )
    {
        if ( dimNum == this.otherDimNum_ )
        {
            this.otherCoordOffset_ = index ;
        }
        super.setSliceIndex( dimNum, index ) ;
    }

    @Override
    public double longitudeAt( int col, int row )
    {
        try
        {
            // The switch takes the other dimension's position in the lon/lat arrays, with row
            // before col in the remaining two. The default case is position 2.
            switch ( this.oCoordDimNum_ )
            {
                case 0:
                    {
                        this.lonIndex_.set( this.otherCoordOffset_, row, col ) ;
                    }
                    break ;
                case 1:
                    {
                        this.lonIndex_.set( row, this.otherCoordOffset_, col ) ;
                    }
                    break ;
                default:
                    {
                        this.lonIndex_.set( row, col, this.otherCoordOffset_ ) ;
                    }
                    break ;
            }
        }
        catch ( ArrayIndexOutOfBoundsException exc )
        {
            // An out-of-range position is logged at trace level with the array shape and the
            // requested position, then raised as a RuntimeException.
            if ( LOGGER.isTraceEnabled() )
            {
                LOGGER.trace( "lonindex shape {}", this.lonIndex_.getShape() ) ;
                switch ( this.oCoordDimNum_ )
                {
                    case 0:
                    {
                        LOGGER.trace(
                            "Requested b {}, row {}, col {}",
                            this.otherCoordOffset_, row, col
                        ) ;
                    }
                    break ;
                    case 1:
                    {
                        LOGGER.trace(
                            "Requested row {}, b {}, col {}",
                            row, this.otherCoordOffset_, col
                        ) ;
                    }
                    break ;
                    default:
                    {
                        LOGGER.trace(
                            "Requested row {}, col {}, b",
                            row, col, this.otherCoordOffset_
                        ) ;
                    }
                }
            }
            throw new RuntimeException(
                "Encountered array index out of bounds reading longitude coordinates."
            ) ;
        }
        catch ( Exception exc )
        {
            throw exc ;
        }
        // The longitude is returned unchecked; callers such as getCellCornerLonLats test it with
        // isBadLonLat.
        return this.lonArray_.getDouble( this.lonIndex_ ) ;
    }

    /**
     * Uses the same index layout as longitudeAt, but a latitude judged bad becomes NaN.
     */
    @Override
    public double latitudeAt( int col, int row )
    {
        try
        {
            switch ( this.oCoordDimNum_ )
            {
                case 0:
                    {
                        this.latIndex_.set( this.otherCoordOffset_, row, col ) ;
                    }
                    break ;
                case 1:
                {
                    this.latIndex_.set( row, this.otherCoordOffset_, col ) ;
                }
                    break ;
                default:
                {
                    this.latIndex_.set( row, col, this.otherCoordOffset_ ) ;
                }
                    break ;
            }
        }
        catch ( ArrayIndexOutOfBoundsException exc )
        {
            throw new RuntimeException(
                "Encountered array index out of bounds reading latitude coordinates."
            ) ;
        }
        catch ( Exception exc )
        {
            throw exc ;
        }
        double lat = this.latArray_.getDouble( this.latIndex_ ) ;
        // Turning bad latitudes into NaN lets getEnclosingCell skip those points with its NaN
        // test.
        if ( NcArrayLonLat.isBadLatitude( lat ) )
        {
            return Double.NaN ;
        }
        return lat ;
    }

    /**
     * Returns null for any position outside the grid on either end; otherwise it pairs the
     * longitude and latitude read at that same position.
     */
    public PointLL lonLatAt( int col, int row )
    {
        if (
            (col < 0) || (row < 0)
                || (col >= this.numXs_) || (row >= this.numYs_)
            )
        {
            return null ;
        }
        return new PointLL( this.longitudeAt(col,row), this.latitudeAt(col,row) ) ;
    }

    // determine whether the cells identified by the two pairs of co-ordinates should abut
    // each other. This only gives a hint; does not guarantee that they do abut.
    // The implementation here gives a fairly weak answer; we should consider
    // doing something more sophisticated.
    @Override
    public boolean doCellsAbut( int col1, int row1, int col2, int row2 )
    {
        // Corners come in the order MM, PM, PP, MP from getCellCornerLonLats, each as [lon, lat];
        // a cell with a bad center gives null, and the answer is then false.
        double [][] cx1 = this.getCellCornerLonLats( col1, row1 ) ;
        if ( cx1 == null ) return false ;
        double [][] cx2 = this.getCellCornerLonLats( col2, row2 ) ;
        if ( cx2 == null ) return false ;

        double lon11 = cx1[0][0] ;
        double lon12 = cx1[1][0] ;
        double lon13 = cx1[2][0] ;
        double lon14 = cx1[3][0] ;
        double lon21 = cx2[0][0] ;
        double lon22 = cx2[1][0] ;
        double lon23 = cx2[2][0] ;
        double lon24 = cx2[3][0] ;
        // The second cell's longitudes move by 360 when its first corner lies more than 90 degrees
        // from the first cell's. For example, lon11=-179 and lon21=179 gives lon21=-181, only 2
        // degrees apart.
        if ( (lon21 - 90) > lon11 )
        {
            lon21 -= 360 ; lon22 -= 360 ; lon23 -= 360 ; lon24 -= 360 ;
        }
        else if ( (lon11 - 90) > lon21 )
        {
            lon21 += 360 ; lon22 += 360 ; lon23 += 360 ; lon24 += 360 ;
        }

        // trap cells that wrap 'over the top' from either one,
        // or both, of the cell(s) in question
        if ( Math.abs( lon11 - lon21 ) > 30 )
        {
            return false ;
        }

        double lat11 = cx1[0][1] ;
        double lat12 = cx1[1][1] ;
        double lat13 = cx1[2][1] ;
        double lat14 = cx1[3][1] ;
        double lat21 = cx2[0][1] ;
        double lat22 = cx2[1][1] ;
        double lat23 = cx2[2][1] ;
        double lat24 = cx2[3][1] ;

        // the accuracy (this is a relative measure)hoped-for for two points to be considered equal
        double eps = 1.0e-3
            * Math.max(
                Math.abs( lon11 - 0.25*(lon11 + lon12 + lon13 + lon14) ),
                Math.abs( lat11 - 0.25*(lat11 + lat12 + lat13 + lat14) )
            ) ;

        // does some corner of c1 C1 equal some corner of c2 C2?
        if ( this.dequals( lon11, lon22, eps ) && this.dequals( lat11, lat22, eps )
            && this.dequals( lon14, lon23, eps ) && this.dequals( lat14, lat23, eps )
            )
        {
            return true ;
        }
        if ( this.dequals( lon11, lon24, eps ) && this.dequals( lat11, lat24, eps )
            && this.dequals( lon12, lon23, eps ) && this.dequals( lat12, lat23, eps )
            )
        {
            return true ;
        }
        if ( this.dequals( lon13, lon22, eps ) && this.dequals( lat13, lat22, eps )
            && this.dequals( lon14, lon21, eps ) && this.dequals( lat14, lat21, eps )
            )
        {
            return true ;
        }
        if ( this.dequals( lon13, lon24, eps ) && this.dequals( lat13, lat24, eps )
            && this.dequals( lon12, lon21, eps ) && this.dequals( lat12, lat21, eps )
            )
        {
            return true ;
        }
        return false ;
    }

    /**
     * Unlike doCellsAbut, no 360 shift is applied first; one matching corner among the 16 pairs is
     * enough.
     */
    @Override
    public boolean doCellsShareCorner(
        int col1, int row1, int col2, int row2
    )
    {
        double [][] b1 = this.getCellCornerLonLats( col1, row1 ) ;
        double [][] b2 = this.getCellCornerLonLats( col2, row2 ) ;
        if ( (b1 == null) || (b2 == null) )
        {
            return false ;
        }

        // accuracy for two corner points to be judged the same.
        // make it 1/4 the largest lon or lat delta found across the cell's diagonals
        double tolerance = 0.25 *
            Math.max(
                Math.max( Math.abs( b1[0][0] - b1[2][0] ), Math.abs( b1[0][1] - b1[2][1] ) ),
                Math.max( Math.abs( b1[1][0] - b1[3][0] ), Math.abs( b1[1][1] - b1[3][1] ) )
            ) ;
        for (int i=0; i<4; i++)
        {
            for (int j=0; j<4; j++)
            {
                double absDiff = Math.abs( b1[i][0] - b2[j][0] ) ;
                // The second test accepts corners on opposite sides of the 180 seam; for example,
                // 179.9 and -180.0 differ by 359.9, within 0.5 of 360.
                if ( (absDiff < tolerance) || (Math.abs( absDiff - 360 ) < tolerance) )
                {
                    if ( Math.abs( b1[i][1] - b2[j][1] ) < tolerance )
                    {
                        return true ;
                    }
                }
            }
        }
        return false ;
    }

    // get quadrilateral corners for a cell in this aux-2d grid
    @Override
    public double[][] getCellCornerLonLats( int col, int row )
    {
        // A bad center gives null. Otherwise the center longitude is folded once by 360 into
        // -180..180; for example, 350 becomes -10.
        double lon00 = this.longitudeAt( col, row ) ;
        double lat00 = this.latitudeAt( col, row ) ;
        if ( NcArrayLonLat.isBadLonLat( lon00, lat00 ) )
        {
            return null ;
        }
        if ( lon00 > 180.0 )
        {
            lon00 -= 360 ;
        }
        if ( lon00 < -180.0 )
        {
            lon00 += 360 ;
        }

        // load as much of the 3x3 matrix of lon,lat pairs as possible.
        // bad elements will be replaced by the center point, and handled later.

        // cell indices used for edge extrapolations
        int i = col ;
        int j = row ;
        // Neighbour indices are clamped at the grid edges, so at col 0 the "minus" neighbour is
        // the center cell itself. That makes its value equal the center's, which is what the
        // reflection step below detects.
        int im1 = Math.max( i - 1, 0 ) ;
        int ip1 = Math.min( i + 1, this.numXs_ - 1 ) ;
        int jm1 = Math.max( j - 1, 0 ) ;
        int jp1 = Math.min( j + 1, this.numYs_ - 1 ) ;

        double lonMM = this.longitudeAt( im1, jm1 ) ;
        double lon0M = this.longitudeAt(  i,  jm1 ) ;
        double lonPM = this.longitudeAt( ip1, jm1 ) ;
        double lonP0 = this.longitudeAt( ip1,  j ) ;
        double lonPP = this.longitudeAt( ip1, jp1 ) ;
        double lon0P = this.longitudeAt(  i,  jp1 ) ;
        double lonMP = this.longitudeAt( im1, jp1 ) ;
        double lonM0 = this.longitudeAt( im1,  j ) ;

        double latMM = this.latitudeAt( im1, jm1 ) ;
        double lat0M = this.latitudeAt(  i,  jm1 ) ;
        double latPM = this.latitudeAt( ip1, jm1 ) ;
        double latP0 = this.latitudeAt( ip1,  j ) ;
        double latPP = this.latitudeAt( ip1, jp1 ) ;
        double lat0P = this.latitudeAt(  i,  jp1 ) ;
        double latMP = this.latitudeAt( im1, jp1 ) ;
        double latM0 = this.latitudeAt( im1,  j ) ;

        // get some quadrilateral for whichever neighbour possible
        if ( NcArrayLonLat.isBadLonLat( lonM0, latM0 ) )
        {
            lonM0 = lon00 ;
            latM0 = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lonMM, latMM ) )
        {
            lonMM = lon00 ;
            latMM = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lon0M, lat0M ) )
        {
            lon0M = lon00 ;
            lat0M = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lonPM, latPM ) )
        {
            lonPM = lon00 ;
            latPM = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lonP0, latP0 ) )
        {
            lonP0 = lon00 ;
            latP0 = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lonPP, latPP ) )
        {
            lonPP = lon00 ;
            latPP = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lon0P, lat0P ) )
        {
            lon0P = lon00 ;
            lat0P = lat00 ;
        }
        if ( NcArrayLonLat.isBadLonLat( lonMP, latMP ) )
        {
            lonMP = lon00 ;
            latMP = lat00 ;
        }

        // And revise because of wrap-over-the-top issues
        if ( (lon00 - lonMM) > 45 )
        {
            lonMM += 360 ;
        }
        if ( (lon00 - lon0M) > 45 )
        {
            lon0M += 360 ;
        }
        if ( (lon00 - lonPM) > 45 )
        {
            lonPM += 360 ;
        }
        if ( (lon00 - lonP0) > 45 )
        {
            lonP0 += 360 ;
        }
        if ( (lon00 - lonPP) > 45 )
        {
            lonPP += 360 ;
        }
        if ( (lon00 - lon0P) > 45 )
        {
            lon0P += 360 ;
        }
        if ( (lon00 - lonMP) > 45 )
        {
            lonMP += 360 ;
        }
        if ( (lon00 - lonM0) > 45 )
        {
            lonM0 += 360 ;
        }

        if ( (lonMM - lon00) > 45 )
        {
            lonMM -= 360 ;
        }
        if ( (lon0M - lon00) > 45 )
        {
            lon0M -= 360 ;
        }
        if ( (lonPM - lon00) > 45 )
        {
            lonPM -= 360 ;
        }
        if ( (lonP0 - lon00) > 45 )
        {
            lonP0 -= 360 ;
        }
        if ( (lonPP - lon00) > 45 )
        {
            lonPP -= 360 ;
        }
        if ( (lon0P - lon00) > 45 )
        {
            lon0P -= 360 ;
        }
        if ( (lonMP - lon00) > 45 )
        {
            lonMP -= 360 ;
        }
        if ( (lonM0 - lon00) > 45 )
        {
            lonM0 -= 360 ;
        }

        //
        // if we are at the edge of the grid, extrapolate the missing lon,lat pairs by
        // reflecting the neighbour pairs
        //
        if ( (lonM0 == lon00) && (latM0 == lat00) )
        {
            lonMM = lon0M - (lonPM - lon0M) ;
            latMM = lat0M - (latPM - lat0M) ;
            lonM0 = lon00 - (lonP0 - lon00) ;
            latM0 = lat00 - (latP0 - lat00) ;
            lonMP = lon0P - (lonPP - lon0P) ;
            latMP = lat0P - (latPP - lat0P) ;
        }
        else if ( (lonP0 == lon00) && (latP0 == lat00) )
        {
            lonPM = lon0M + (lon0M - lonMM) ;
            latPM = lat0M + (lat0M - latMM) ;
            lonP0 = lon00 + (lon00 - lonM0) ;
            latP0 = lat00 + (lat00 - latM0) ;
            lonPP = lon0P + (lon0P - lonMP) ;
            latPP = lat0P + (lat0P - latMP) ;
        }

        // Runs after the column step, so the rebuilt row-side corners use column values already
        // filled in above.
        if ( (lon0M == lon00) && (lat0M == lat00) )
        {
            lonMM = lonM0 - (lonMP - lonM0) ;
            latMM = latM0 - (latMP - latM0) ;
            lon0M = lon00 - (lon0P - lon00) ;
            lat0M = lat00 - (lat0P - lat00) ;
            lonPM = lonP0 - (lonPP - lonP0) ;
            latPM = latP0 - (latPP - latP0) ;
        }
        else if ( (lon0P == lon00) && (lat0P == lat00) )
        {
            lonMP = lonM0 + (lonM0 - lonMM) ;
            latMP = latM0 + (latM0 - latMM) ;
            lon0P = lon00 + (lon00 - lon0M) ;
            lat0P = lat00 + (lat00 - lat0M) ;
            lonPP = lonP0 + (lonP0 - lonPM) ;
            latPP = latP0 + (latP0 - latPM) ;
        }

        //
        // now average the four edge-straddling quadrilaterals touching each corner
        //
        double [] cornerMM = this.aveFourLL( lon00, lat00, lon0M, lat0M, lonMM, latMM, lonM0, latM0 ) ;
        // Each corner is formed by aveFourLL from the center, the two side neighbours and the
        // diagonal neighbour that meet at that corner.
        double [] cornerPM = this.aveFourLL( lon00, lat00, lon0M, lat0M, lonPM, latPM, lonP0, latP0 ) ;
        double [] cornerPP = this.aveFourLL( lon00, lat00, lon0P, lat0P, lonPP, latPP, lonP0, latP0 ) ;
        double [] cornerMP = this.aveFourLL( lon00, lat00, lon0P, lat0P, lonMP, latMP, lonM0, latM0 ) ;

        // The corners run MM, PM, PP, MP around the cell; doCellsAbut and doCellsShareCorner rely
        // on this order and on [0] being lon and [1] being lat.
        return new double [][]{ cornerMM, cornerPM, cornerPP, cornerMP } ;
    }

    // find the grid cell that surrounds the supplied lon,lat point, if such exists.
    // the candidate is the grid cell whose center is closest to the target point,
    // accepted if the point lies within its corner quadrilateral, or else the one beside it that holds it.
    @Override
    public int [] getEnclosingCell( double lon, double lat )
    {
        // find nearest point to given lon,lat
        double mindist = Double.POSITIVE_INFINITY ;
        // Scans every cell for the point nearest in great-circle angle, from cos(angle) = cosLat
        // cosLat1 cos(dlon) + sinLat sinLat1. For example, two points on the equator 90 degrees of
        // lon apart give cos 0, an angle of pi/2.
        double cosLat = Math.cos( lat * (Math.PI/180) ) ;
        double sinLat = Math.sin( lat * (Math.PI/180) ) ;
        int col = -1 ;
        int row = -1 ;
        for (int i=0; i<numXs_; i++)
        {
            for (int j=0; j<numYs_; j++)
            {
                double lon1 ;
                double lat1 ;
                try
                {
                    lon1 = this.longitudeAt( i, j ) ;
                    lat1 = this.latitudeAt( i, j ) ;
                }
                catch ( Exception exc )
                {
                    // Cells that fail to read or hold NaN are skipped, so partly missing
                    // coordinates still allow a search.
                    continue ;
                }
                if ( Double.isNaN( lon1 ) || Double.isNaN( lat1 ) )
                {
                    continue ;
                }
                double dlon = lon1 - lon ;
                double cosLat1 = Math.cos( lat1 * (Math.PI/180) ) ;
                double sinLat1 = Math.sin( lat1 * (Math.PI/180) ) ;
                double cosAngle = cosLat * cosLat1 * Math.cos( dlon * (Math.PI/180) )
                    + sinLat * sinLat1 ;
                double angle = Math.acos( cosAngle ) ;
                // An exact hit ends the scan at once with that cell.
                if ( angle == 0 )
                {
                    return new int [] { i, j } ;
                }
                if ( angle < mindist )
                {
                    mindist = angle ;
                    col = i ;
                    row = j ;
                }
            }
        }
        // col stays -1 only when every cell was skipped.
        if ( col < 0 )
        {
            return null ;
        }
        LOGGER.trace( "lon,lat {},{}", lon, lat ) ;
        LOGGER.trace( "col,row {},{}", col, row ) ;
        // The point must lie within that cell's corner quadrilateral or within one beside it.
        return this.getEnclosingCellNear( lon, lat, col, row ) ;
    }

    /**
     * Each call returns a new gridder of the auxiliary lon/lat kind.
     */
    @Override
    public NcGridder getGridder()
    {
        return new NcGridderLonLatAuxiliary() ;
    }

    @Override
    public void describeCell(
        StringBuilder sb, PrintfFormat valFormat, int ... index
    )
    {
        // index[0] is the column and index[1] the row; a negative value on either gives a note
        // instead of a description.
        Objects.requireNonNull( index, "Cell index cannot be null." ) ;
        int col = index[0] ;
        int row = index[1] ;
        if ( (col < 0) || (row < 0) )
        {
            sb.append( "Pt apparently outside data bounds" ) ;
            return ;
        }
        PointLL ll = this.lonLatAt( col, row ) ;
        double lon = ll.getLon() ;
        double lat = ll.getLat() ;
        double gv = this.valueAt( col, row ) ;
        // Cell numbers are shown 1-based, so col 0, row 4 prints as "Cell [1,5]".
        sb
            .append( "Cell [" )
            .append( col+1 )
            .append( ',' )
            .append( row+1 )
            .append( ']' )
            .append( " at [" )
            .append( NcStringUtils.formatLongitude( lon ) )
            .append( ' ' )
            .append( NcStringUtils.formatLatitude( lat ) )
            .append( "] " )
            .append( ", value = " )
            .append( valFormat.sprintf( gv ) ) ;
        // A NaN value gets no units. A units string that is null, empty or "1" is also left out.
        if ( Double.isNaN( gv ) )
        {
            return ;
        }
        String unitsStr
            = this.getUnitsString() ;
        if (
            (unitsStr != null) && (! unitsStr.isEmpty())
                && (! unitsStr.equals( "1" ) )
            )
        {
            sb.append( ' ' ).append( unitsStr ) ;
        }
    }

    //== Statics

    public static boolean canGridVariable( NcVariable ncvar )
    {
        // Unwraps the variable into its dataset, grouping and VariableDS, then defers to the
        // three-argument form.
        NcDataset ncd = ncvar.getDataset() ;
        NcDataGrouping ncg = ncvar.getGrouping() ;
        VariableDS varDS = (VariableDS) ncvar.getObject() ;
        return NcArrayLonLatAuxiliary3D.canGridVariable( ncd, ncg, varDS ) ;
    }

    public static boolean canGridVariable(
        NcDataset ncd, NcDataGrouping ncg, VariableDS varDS
    )
    {
        // True only when the rank-3 lon/lat lookup used by setAxes succeeds; setAxes can still
        // fail later while locating dimensions.
        LOGGER.trace( "{}", varDS.getShortName() ) ;
        VariableDS [] gridvars = NcArrayLonLatAuxiliary.getCoordinateVars( ncd, ncg, varDS, 3 ) ;
        boolean canGrid = ( gridvars != null ) ;
        LOGGER.trace( "{}", canGrid ) ;
        return canGrid ;
    }

} // end of class
