package gov.nasa.giss.panoply.util;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcCartesianVarType;
import gov.nasa.giss.data.nc.NcCoordinateVarType;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDiscreteVarType;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcVarType;
import gov.nasa.giss.data.nc.NcVarTypeDetector;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.data.nc.array.NcArrayLonLatAuxiliary2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatAuxiliary3D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereCAMSE;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereGMAO;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReducedCF;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReducedISCCP;
import gov.nasa.giss.panoply.data.PanGridArray;
import gov.nasa.giss.panoply.data.PanLineArray;
import gov.nasa.giss.util.DescribedItem;

import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Dimension;
import ucar.nc2.dataset.VariableDS;

/**
 * The kinds of plot, with the rules for which kinds a variable allows and the array each kind
 * plots.
 * <ul>
 * <li>LON_LAT: a map of a georeferenced variable (a lon-lat grid, any of the alternative grids,
 * or a trajectory) through a projection.
 * <li>LON_LAT_ZONAL: the zonal (row) averages of a lon-lat variable as a line against latitude.
 * <li>GENERAL_2D: a 2D grid over two dimensions of the variable, e.g. latitude against level.
 * <li>X_TIME: latitude along x against time along y; TIME_Y: time along x against latitude.
 * <li>LINE: the values along one dimension as a line.
 * </ul>
 */
public enum PanPlotType implements DescribedItem {

	LON_LAT ("Georeferenced Longitude-Latitude"),
	LON_LAT_ZONAL ("Zonal Average Line Plot"),
	GENERAL_2D ("Horizontal and Vertical Axes"),
	X_TIME ("Latitude-Time"),
	TIME_Y ("Time-Latitude"),
	LINE ("Line Plot Along One Axis");

	private final String description_;

	PanPlotType(String description) {
		description_ = description;
	}

	@Override
	public String getDescription() {return description_;}

	@Override
	public String toString() {return description_;}

	@Override
	public boolean matches(String text) {
		return name().equalsIgnoreCase(text) || description_.equalsIgnoreCase(text);
	}

	/** A map through a projection. */
	public boolean isLonLatMap() {return this == LON_LAT;}

	/** The zonal average of a lon-lat variable. */
	public boolean isLonLatZonal() {return this == LON_LAT_ZONAL;}

	/** A 2D grid of two non lon-lat axes: GENERAL_2D, X_TIME or TIME_Y. */
	public boolean isGeneral2D() {return this == GENERAL_2D || this == X_TIME || this == TIME_Y;}

	public boolean isXTime() {return this == X_TIME;}

	/** Drawn as a line against an axis: LINE and the zonal average. */
	public boolean isLinePlot() {return this == LINE || this == LON_LAT_ZONAL;}

	/** True if the plot is coloured through a colour table (maps and 2D grids). */
	public boolean isColorScaled() {return !isLinePlot();}

	// ---------------------------------------------------------------------------------------

	/**
	 * Returns the kinds of plot the variable allows, best first; none for a scalar, text or other
	 * variable that cannot be plotted.
	 */
	public static PanPlotType[] getAllowedTypes(NcVariable ncvar) {
		NcVarType vtype = ncvar.getVarType();
		List<PanPlotType> list = new ArrayList<>();
		if (vtype == null || !vtype.isGriddable()) return new PanPlotType[0];
		if (vtype instanceof NcDiscreteVarType) {
			list.add(LON_LAT);
			return list.toArray(new PanPlotType[0]);
		}
		if (vtype.isGeoreferenced() && lonLatKind(ncvar, LON_LAT.getDefaultDimensions(ncvar)) != LonLatKind.NONE) {
			list.add(LON_LAT);
			list.add(LON_LAT_ZONAL);
		}
		if (vtype instanceof NcCartesianVarType || vtype == NcVarType.ONED) {
			int[] roles = getDimensionRoles(ncvar);
			VariableDS varDS = (VariableDS)ncvar.getObject();
			int[] shape = varDS.getShape();
			int longDims = 0;
			for (int len : shape) if (len > 1) ++longDims;
			if (longDims >= 2) {
				list.add(GENERAL_2D);
				if (findRole(roles, shape, ROLE_LAT) >= 0 && findRole(roles, shape, ROLE_TIME) >= 0) {
					list.add(X_TIME);
					list.add(TIME_Y);
				}
			}
			if (longDims >= 1) list.add(LINE);
		}
		return list.toArray(new PanPlotType[0]);
	}

	/** The kinds of lon-lat array, in the order they are tried. */
	private enum LonLatKind {TRAJECTORY, CAMSE, GMAO, GRID, AUX2D, AUX3D, REDUCED_CF, REDUCED_2D, ISCCP, PROJECTED, NONE}

	/**
	 * Which lon-lat array a variable makes; GRID when dims names its lon and lat dimensions.
	 */
	private static LonLatKind lonLatKind(NcVariable ncvar, int[] dims) {
		NcDataset ncd = ncvar.getDataset();
		VariableDS varDS = (VariableDS)ncvar.getObject();
		if (ncvar.getVarType() instanceof NcDiscreteVarType) return LonLatKind.TRAJECTORY;
		if (NcArrayLonLatCubedSphereCAMSE.canGridVariable(ncd, varDS)) return LonLatKind.CAMSE;
		if (NcArrayLonLatCubedSphereGMAO.canGridVariable(ncd, varDS)) return LonLatKind.GMAO;
		if (dims.length == 2 && dims[0] >= 0 && dims[1] >= 0) return LonLatKind.GRID;
		if (NcArrayLonLatAuxiliary2D.canGridVariable(ncvar)) return LonLatKind.AUX2D;
		if (NcArrayLonLatAuxiliary3D.canGridVariable(ncvar)) return LonLatKind.AUX3D;
		if (NcArrayLonLatReducedCF.canGridVariable(ncvar)) return LonLatKind.REDUCED_CF;
		if (NcArrayLonLatReduced2D.canGridVariable(ncvar)) return LonLatKind.REDUCED_2D;
		if (NcArrayLonLatReducedISCCP.canGridVariable(ncvar)) return LonLatKind.ISCCP;
		if (PanGridArray.isProjected(ncvar)) return LonLatKind.PROJECTED;
		return LonLatKind.NONE;
	}

	/** True if the variable allows this kind of plot. */
	private boolean isAllowed(NcVariable ncvar) {
		for (PanPlotType t : getAllowedTypes(ncvar)) {
			if (t == this) return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------

	/** Role of a dimension, from its coordinate variable. */
	private static final int ROLE_OTHER = 0;
	private static final int ROLE_LON = 1;
	private static final int ROLE_LAT = 2;
	private static final int ROLE_VERT = 3;
	private static final int ROLE_TIME = 4;

	/**
	 * Returns for each dimension of the variable its role (ROLE_LON, ROLE_LAT, ROLE_VERT,
	 * ROLE_TIME or ROLE_OTHER), from the dimension's 1D coordinate variable.
	 */
	private static int[] getDimensionRoles(NcVariable ncvar) {
		VariableDS varDS = (VariableDS)ncvar.getObject();
		NcDataset ncd = ncvar.getDataset();
		int rank = varDS.getRank();
		int[] roles = new int[rank];
		for (int i = 0; i < rank; ++i) {
			Dimension dim = varDS.getDimension(i);
			VariableDS cv = (dim == null) ? null : ncd.getNjCoordinateVariable(dim);
			if (cv == null || cv.getRank() != 1) {
				roles[i] = ROLE_OTHER;
			} else if (NcVarUtils.isLongitudeVar1D(cv)) {
				roles[i] = ROLE_LON;
			} else if (NcVarUtils.isLatitudeVar1D(cv)) {
				roles[i] = ROLE_LAT;
			} else if (PanGridArray.getTimeFormatter(ncd, cv) != null) {
				roles[i] = ROLE_TIME;
			} else if (NcVarTypeDetector.getCoordinateVarType(cv) == NcCoordinateVarType.VERTICAL) {
				roles[i] = ROLE_VERT;
			} else {
				roles[i] = ROLE_OTHER;
			}
		}
		return roles;
	}

	/** Returns the last dimension of length above 1 with the given role, or -1. */
	private static int findRole(int[] roles, int[] shape, int role) {
		for (int i = roles.length - 1; i >= 0; --i) {
			if (roles[i] == role && shape[i] > 1) return i;
		}
		return -1;
	}

	/** Returns the last dimension of length above 1 that is not one of the given ones, or -1. */
	private static int findOther(int[] shape, int... not) {
		outer:
		for (int i = shape.length - 1; i >= 0; --i) {
			if (shape[i] <= 1) continue;
			for (int n : not) if (n == i) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Returns the dimensions this kind of plot spans by default: {x, y} for the 2D kinds and for
	 * a Cartesian lon-lat map (lon, lat), {dim} for a line plot, and an empty array for the
	 * alternative grids and trajectories, whose arrays choose their own dimensions.
	 */
	public int[] getDefaultDimensions(NcVariable ncvar) {
		VariableDS varDS = (VariableDS)ncvar.getObject();
		int[] shape = varDS.getShape();
		int[] roles = getDimensionRoles(ncvar);
		int lat = findRole(roles, shape, ROLE_LAT);
		int time = findRole(roles, shape, ROLE_TIME);
		switch (this) {
			case LON_LAT:
			case LON_LAT_ZONAL: {
				int lon = findRole(roles, shape, ROLE_LON);
				if (lon >= 0 && lat >= 0) return new int[] {lon, lat};
				return new int[0];
			}
			case X_TIME:
				return new int[] {lat, time};
			case TIME_Y:
				return new int[] {time, lat};
			case GENERAL_2D: {
				int x = (lat >= 0) ? lat : findOther(shape);
				int y = findRole(roles, shape, ROLE_VERT);
				if (y < 0 || y == x) y = time;
				if (y < 0 || y == x) y = findOther(shape, x);
				return new int[] {x, y};
			}
			default: {
				int d = findOther(shape);
				return new int[] {d};
			}
		}
	}

	/** Creates the array this kind of plot shows, over the default dimensions. */
	public NcArray createArray(NcVariable ncvar) throws NcException {
		return createArray(ncvar, getDefaultDimensions(ncvar));
	}

	/**
	 * Creates the array this kind of plot shows. For the 2D kinds dims holds the x and y
	 * dimensions, for a line plot the one dimension; lon-lat maps of alternative grids and
	 * trajectories ignore it.
	 *
	 * @throws NcException if the variable doesn't allow this kind
	 */
	public NcArray createArray(NcVariable ncvar, int... dims) throws NcException {
		if (!isAllowed(ncvar)) {
			throw new NcException("Variable " + ncvar.getName() + " does not allow a plot of type " + name());
		}
		NcDataset ncd = ncvar.getDataset();
		VariableDS varDS = (VariableDS)ncvar.getObject();
		switch (this) {
			case LON_LAT:
			case LON_LAT_ZONAL:
				switch (lonLatKind(ncvar, dims)) {
					case TRAJECTORY: return new NcArrayDiscreteTrajectory(ncvar);
					case CAMSE: return new NcArrayLonLatCubedSphereCAMSE(ncvar);
					case GMAO: return new NcArrayLonLatCubedSphereGMAO(ncvar);
					case GRID: return new PanGridArray(ncvar, dims[0], dims[1]);
					case AUX2D: return new NcArrayLonLatAuxiliary2D(ncvar);
					case AUX3D: return new NcArrayLonLatAuxiliary3D(ncvar);
					case REDUCED_CF: return new NcArrayLonLatReducedCF(ncvar);
					case REDUCED_2D: return new NcArrayLonLatReduced2D(ncvar);
					case ISCCP: return new NcArrayLonLatReducedISCCP(ncvar);
					case PROJECTED: return PanGridArray.createProjected(ncvar);
					default: throw new NcException("No lon-lat array for variable " + ncvar.getName());
				}
			case LINE:
				return new PanLineArray(ncvar, dims[0]);
			default:
				return new PanGridArray(ncvar, dims[0], dims[1]);
		}
	}
}
