package gov.nasa.giss.data.nc.array;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcException;
import gov.nasa.giss.data.nc.NcStringUtils;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.NcVarUtils;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.data.nc.gridder.NcGridder;
import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.text.PrintfFormat;

import java.util.Objects;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.dataset.VariableDS;

/**
 * A variable on a GMAO (GEOS) cubed-sphere grid: its last three dimensions
 * are the six faces (nf), then Ydim and Xdim of equal length, and the
 * variables lons and lats over the same three dimensions in its group give
 * the cell centres. A cell is given as {face, col, row}.
 */
public class NcArrayLonLatCubedSphereGMAO extends NcArray implements NcArrayLonLat {

	private static final double DEG2RAD = Math.PI / 180.0;

	private final int faceDimNum_;
	private final int yDimNum_;
	private final int xDimNum_;
	private final int numFaces_;
	private final int numXs_;

	private final Array lonArray_;
	private final Array latArray_;
	private final Index lonIndex_;
	private final Index latIndex_;

	public NcArrayLonLatCubedSphereGMAO(NcVariable ncvar) throws NcException {
		super(ncvar);
		VariableDS[] lonlatDS = getLonLatVarsDS(dataset_, njvarDS_);
		if (lonlatDS == null) {
			throw new NcException("Not a GMAO cubed-sphere variable");
		}
		faceDimNum_ = rank_ - 3;
		yDimNum_ = rank_ - 2;
		xDimNum_ = rank_ - 1;
		numFaces_ = shape_[faceDimNum_];
		numXs_ = shape_[xDimNum_];
		try {
			lonArray_ = lonlatDS[0].read();
			latArray_ = lonlatDS[1].read();
		} catch (Exception exc) {
			throw new NcException("Could not read lons and lats");
		}
		lonIndex_ = lonArray_.getIndex();
		latIndex_ = latArray_.getIndex();
	}

	/** The slice spans the face, y and x dimensions. */
	@Override
	protected boolean isSpanned(int dimNum) {
		return dimNum >= faceDimNum_;
	}

	public double longitudeAt(int face, int col, int row) {
		return lonArray_.getDouble(lonIndex_.set(face, row, col));
	}

	/** Latitude of a cell centre, NaN if it is bad. */
	public double latitudeAt(int face, int col, int row) {
		double lat = latArray_.getDouble(latIndex_.set(face, row, col));
		return NcArrayLonLat.isBadLatitude(lat) ? Double.NaN : lat;
	}

	/** Returns the value at a cell of the current slice. */
	public double valueAt(int face, int col, int row) {
		if (needsSlice_) {
			readSlice();
		}
		int[] ss = new int[rank_];
		ss[faceDimNum_] = face;
		ss[yDimNum_] = row;
		ss[xDimNum_] = col;
		sliceIdx_.set(ss);
		return NcArrayUtils.getDoubleFromSlice(slice_, sliceIdx_, hasScaleOffset_, isUnsigned_);
	}

	/**
	 * Returns {face, col, row} of the cell whose centre is nearest, if the
	 * point lies within one and a half cell widths of it; else null.
	 */
	@Override
	public int[] getEnclosingCell(double lon, double lat) {
		double cosLat = Math.cos(lat * DEG2RAD);
		double sinLat = Math.sin(lat * DEG2RAD);
		double mindist = Double.POSITIVE_INFINITY;
		int[] cell = null;
		for (int f = 0; f < numFaces_; ++f) {
			for (int col = 0; col < numXs_; ++col) {
				for (int row = 0; row < numXs_; ++row) {
					double lat1 = latitudeAt(f, col, row);
					double lon1 = longitudeAt(f, col, row);
					if (NcArrayLonLat.isBadLonLat(lon1, lat1)) {
						continue;
					}
					double cosAngle = cosLat * Math.cos(lat1 * DEG2RAD) * Math.cos((lon1 - lon) * DEG2RAD)
						+ sinLat * Math.sin(lat1 * DEG2RAD);
					double angle = Math.acos(Math.min(1.0, cosAngle));
					if (angle < mindist) {
						mindist = angle;
						cell = new int[] {f, col, row};
					}
				}
			}
		}
		// A face spans 90 degrees of arc, so a cell is about 90/numXs_ wide.
		if (mindist > 1.5 * 90.0 / numXs_ * DEG2RAD) {
			return null;
		}
		return cell;
	}

	@Override
	public void describeCell(StringBuilder sb, PrintfFormat valFormat, int... index) {
		Objects.requireNonNull(index, "Cell index cannot be null.");
		int face = index[0];
		int col = index[1];
		int row = index[2];
		if (face < 0 || col < 0 || row < 0 || face >= numFaces_ || col >= numXs_ || row >= numXs_) {
			sb.append("Pt apparently outside data bounds");
			return;
		}
		double gv = valueAt(face, col, row);
		sb.append("Face ").append(face + 1)
			.append(" cell [").append(col + 1).append(',').append(row + 1).append("] at [")
			.append(NcStringUtils.formatLongitude(longitudeAt(face, col, row))).append(' ')
			.append(NcStringUtils.formatLatitude(latitudeAt(face, col, row)))
			.append("], value = ").append(valFormat.sprintf(gv));
		String unitsStr = getUnitsString();
		if (!Double.isNaN(gv) && !unitsStr.isEmpty() && !unitsStr.equals("1")) {
			sb.append(' ').append(unitsStr);
		}
	}

	@Override
	public NcGridder getGridder() {
		return new NcGridder() {
			@Override
			protected double cellValue(NcArray nca, int[] cell) {
				return valueAt(cell[0], cell[1], cell[2]);
			}
		};
	}

	@Override
	public LonLatBounds getLonLatBounds() {
		return LonLatBounds.ENTIRE_GLOBE;
	}

	/** Is the variable on a GMAO cubed-sphere grid? */
	public static boolean canGridVariable(NcDataset ncd, VariableDS varDS) {
		return getLonLatVarsDS(ncd, varDS) != null;
	}

	/**
	 * Returns {lons, lats} for a variable whose last three dimensions are
	 * nf (6), Ydim and Xdim (equal lengths), with lons and lats in its group
	 * over the same dimensions, in degrees east and north; else null.
	 */
	private static VariableDS[] getLonLatVarsDS(NcDataset ncd, VariableDS varDS) {
		int rank = varDS.getRank();
		if (rank < 3) {
			return null;
		}
		int[] shape = varDS.getShape();
		if (!"nf".equals(varDS.getDimension(rank - 3).getShortName())
			|| !"Ydim".equals(varDS.getDimension(rank - 2).getShortName())
			|| !"Xdim".equals(varDS.getDimension(rank - 1).getShortName())
			|| shape[rank - 3] != 6 || shape[rank - 2] != shape[rank - 1] || shape[rank - 1] < 2) {
			return null;
		}
		String fname = varDS.getFullName();
		String prefix = fname.substring(0, fname.lastIndexOf('/') + 1);
		VariableDS lonVarDS = ncd.getNjVariable(prefix + "lons");
		VariableDS latVarDS = ncd.getNjVariable(prefix + "lats");
		if (lonVarDS == null || latVarDS == null || lonVarDS.getRank() != 3 || latVarDS.getRank() != 3) {
			return null;
		}
		for (int i = 0; i < 3; ++i) {
			if (!varDS.getDimension(rank - 3 + i).equals(lonVarDS.getDimension(i))
				|| !varDS.getDimension(rank - 3 + i).equals(latVarDS.getDimension(i))) {
				return null;
			}
		}
		if (!NcUnitUtils.isDegreesEast(NcVarUtils.getUnitsString(lonVarDS))
			|| !NcUnitUtils.isDegreesNorth(NcVarUtils.getUnitsString(latVarDS))) {
			return null;
		}
		return new VariableDS[] {lonVarDS, latVarDS};
	}
}
