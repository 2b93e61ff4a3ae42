package gov.nasa.giss.data.nc;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Writes the small netCDF-3 files the data tests read, one per kind of grid
 * or geometry, into a folder (a JUnit @TempDir).
 */
public final class NcTestFiles {

	/** A file being defined: dimensions, variables with attributes, then data. */
	private static final class Writer {
		private final NetcdfFileWriter w_;
		private final Map<Variable, Object> data_ = new LinkedHashMap<>();

		Writer(Path file) throws IOException {
			w_ = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.toString());
			global("Conventions", "CF-1.6");
		}

		Writer dim(String name, int length) {
			w_.addDimension(null, name, length);
			return this;
		}

		Writer global(String name, Object value) {
			w_.addGroupAttribute(null, attribute(name, value));
			return this;
		}

		/**
		 * Adds a variable with attributes given as name, value pairs and its data as
		 * a Java array (1D, any shape is filled in order), or null for no data.
		 */
		Writer var(String name, DataType type, String dims, Object values, Object... attrs) {
			Variable v = w_.addVariable(null, name, type, dims);
			for (int i = 0; i < attrs.length; i += 2) {
				w_.addVariableAttribute(v, attribute((String)attrs[i], attrs[i + 1]));
			}
			if (values != null) {
				data_.put(v, values);
			}
			return this;
		}

		Path write(Path file) throws Exception {
			w_.create();
			for (Map.Entry<Variable, Object> e : data_.entrySet()) {
				Variable v = e.getKey();
				Array a;
				if (e.getValue() instanceof String[]) {
					String[] ss = (String[])e.getValue();
					ArrayChar ac = new ArrayChar.D2(ss.length, v.getShape()[1]);
					for (int i = 0; i < ss.length; ++i) {
						ac.setString(i, ss[i]);
					}
					a = ac;
				} else if (e.getValue() instanceof String) {
					ArrayChar ac = new ArrayChar.D1(v.getShape()[0]);
					ac.setString((String)e.getValue());
					a = ac;
				} else {
					a = Array.factory(v.getDataType(), v.getShape(), e.getValue());
				}
				w_.write(v, a);
			}
			w_.close();
			return file;
		}

		private static Attribute attribute(String name, Object value) {
			if (value instanceof double[]) {
				return new Attribute(name, Array.factory(value));
			}
			if (value instanceof Number) {
				return new Attribute(name, (Number)value);
			}
			return new Attribute(name, (String)value);
		}
	}

	private static double[] fill(int n, java.util.function.IntToDoubleFunction f) {
		double[] v = new double[n];
		for (int i = 0; i < n; ++i) {
			v[i] = f.applyAsDouble(i);
		}
		return v;
	}

	private static float[] fillF(int n, java.util.function.IntToDoubleFunction f) {
		float[] v = new float[n];
		for (int i = 0; i < n; ++i) {
			v[i] = (float)f.applyAsDouble(i);
		}
		return v;
	}

	private static byte[] bytes(int n, java.util.function.IntUnaryOperator f) {
		byte[] v = new byte[n];
		for (int i = 0; i < n; ++i) {
			v[i] = (byte)f.applyAsInt(i);
		}
		return v;
	}

	/**
	 * Regular lon-lat grid with time and level, dimensions of every kind of
	 * coordinate (relative, Julian, Modified Julian and absolute time, char
	 * labels, lon with modulo bounds), a lat-lon grid mapping, a scalar and
	 * a text variable.
	 */
	public static Path gridLonLat(Path dir) throws Exception {
		Path f = dir.resolve("grid_lonlat.nc");
		return new Writer(f)
			.dim("time", 4).dim("lev", 3).dim("lat", 5).dim("lon", 8).dim("nv", 2)
			.dim("region", 3).dim("strlen", 8).dim("date", 2).dim("jday", 2).dim("mjday", 2)
			.var("time", DataType.DOUBLE, "time", new double[] {15.5, 45, 74.5, 105},
				"units", "days since 2000-01-01 00:00:00", "calendar", "standard", "bounds", "time_bnds")
			.var("time_bnds", DataType.DOUBLE, "time nv", new double[] {0, 31, 31, 60, 60, 91, 91, 121})
			.var("lev", DataType.FLOAT, "lev", new float[] {1000, 850, 500}, "units", "hPa", "positive", "down")
			.var("lat", DataType.FLOAT, "lat", new float[] {-72, -36, 0, 36, 72},
				"units", "degrees_north", "long_name", "latitude", "bounds", "lat_bnds")
			.var("lat_bnds", DataType.FLOAT, "lat nv", fillF(10, i -> -90 + 36 * ((i + 1) / 2)))
			.var("lon", DataType.FLOAT, "lon", fillF(8, i -> 22.5 + 45 * i),
				"units", "degrees_east", "long_name", "longitude", "bounds", "lon_bnds",
				"topology", "circular", "modulo", 360.0)
			.var("lon_bnds", DataType.FLOAT, "lon nv", fillF(16, i -> 360 + 45 * ((i + 1) / 2)))
			.var("region", DataType.CHAR, "region strlen", new String[] {"north", "tropics", "south"})
			.var("date", DataType.DOUBLE, "date", new double[] {20000101.5, 20000102.25}, "units", "day as %Y%m%d.%f")
			.var("jday", DataType.DOUBLE, "jday", new double[] {2451545.0, 2451545.5}, "units", "Julian Day")
			.var("mjday", DataType.INT, "mjday", new int[] {51544, 51545}, "units", "Modified Julian Day")
			.var("crs", DataType.INT, "", null, "grid_mapping_name", "latitude_longitude")
			.var("temp", DataType.FLOAT, "time lev lat lon", fillF(480, i -> (i % 40 == 7) ? -999 : 200 + i * 0.1),
				"units", "K", "_FillValue", -999f)
			.var("ps", DataType.FLOAT, "time lat lon", fillF(160, i -> 1000 + i), "units", "hPa", "grid_mapping", "crs")
			.var("region_area", DataType.DOUBLE, "region", new double[] {1, 2, 3}, "units", "m2")
			.var("daily", DataType.FLOAT, "date lat lon", fillF(80, i -> i), "units", "mm")
			.var("title_text", DataType.CHAR, "strlen", "grid")
			.write(f);
	}

	/** A grid in a CF Lambert conformal projection. */
	public static Path projLambert(Path dir) throws Exception {
		Path f = dir.resolve("proj_lcc.nc");
		return new Writer(f)
			.dim("time", 2).dim("y", 5).dim("x", 6)
			.var("time", DataType.DOUBLE, "time", new double[] {0, 1}, "units", "days since 2000-01-01")
			.var("y", DataType.DOUBLE, "y", fill(5, i -> -200 + 100 * i), "units", "km",
				"standard_name", "projection_y_coordinate")
			.var("x", DataType.DOUBLE, "x", fill(6, i -> -250 + 100 * i), "units", "km",
				"standard_name", "projection_x_coordinate")
			.var("Lambert_Conformal", DataType.INT, "", null,
				"grid_mapping_name", "lambert_conformal_conic", "standard_parallel", 25.0,
				"longitude_of_central_meridian", 265.0, "latitude_of_projection_origin", 25.0)
			.var("tas", DataType.FLOAT, "time y x", fillF(60, i -> 280 + i), "units", "K",
				"grid_mapping", "Lambert_Conformal")
			.write(f);
	}

	/** A rotated-pole grid found only by its dimension names. */
	public static Path rotatedDims(Path dir) throws Exception {
		Path f = dir.resolve("rotated_dims.nc");
		return new Writer(f)
			.dim("rlat", 4).dim("rlon", 5)
			.var("rlat", DataType.FLOAT, "rlat", fillF(4, i -> -3 + 2 * i), "units", "degrees",
				"long_name", "latitude in rotated pole grid")
			.var("rlon", DataType.FLOAT, "rlon", fillF(5, i -> -4 + 2 * i), "units", "degrees",
				"long_name", "longitude in rotated pole grid")
			.var("pr", DataType.FLOAT, "rlat rlon", fillF(20, i -> i), "units", "kg m-2 s-1")
			.write(f);
	}

	/**
	 * Curvilinear grid across the dateline, lon(y,x) 175°E to 175°W in 2°
	 * steps and lat(y,x) 18°N to 26°N, with corner bounds (y,x,4) counter-clockwise
	 * from bottom left. sst = 100*t + 10*y + x, missing at y=4, x=5. The unsigned
	 * byte flag = 200 + 6*y + x, its fill value (255) at y=0, x=0.
	 */
	public static Path aux2d(Path dir) throws Exception {
		Path f = dir.resolve("aux2d_curvilinear.nc");
		int ny = 5;
		int nx = 6;
		double[] lonv = new double[ny * nx * 4];
		double[] latv = new double[ny * nx * 4];
		int[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
		for (int j = 0; j < ny; ++j) {
			for (int i = 0; i < nx; ++i) {
				for (int c = 0; c < 4; ++c) {
					double lon = 175 + 2 * i + corner[c][0];
					lonv[(j * nx + i) * 4 + c] = (lon > 180) ? lon - 360 : lon;
					latv[(j * nx + i) * 4 + c] = 18 + 2 * j + corner[c][1];
				}
			}
		}
		return new Writer(f)
			.dim("time", 2).dim("y", ny).dim("x", nx).dim("nv4", 4)
			.var("time", DataType.DOUBLE, "time", new double[] {0, 1}, "units", "days since 2000-01-01")
			.var("lat", DataType.DOUBLE, "y x", fill(ny * nx, k -> 18 + 2 * (k / nx)),
				"units", "degrees_north", "bounds", "lat_vertices")
			.var("lon", DataType.DOUBLE, "y x", fill(ny * nx, k -> {
					double lon = 175 + 2 * (k % nx);
					return (lon > 180) ? lon - 360 : lon;
				}), "units", "degrees_east", "bounds", "lon_vertices")
			.var("lat_vertices", DataType.DOUBLE, "y x nv4", latv, "units", "degrees_north")
			.var("lon_vertices", DataType.DOUBLE, "y x nv4", lonv, "units", "degrees_east")
			.var("sst", DataType.FLOAT, "time y x",
				fillF(2 * ny * nx, k -> (k % (ny * nx) == ny * nx - 1) ? -1e30 : 100 * (k / (ny * nx)) + 10 * ((k / nx) % ny) + k % nx),
				"units", "degC", "coordinates", "lat lon", "_FillValue", -1e30f)
			.var("flag", DataType.BYTE, "y x", bytes(ny * nx, k -> (k == 0) ? -1 : 200 + k),
				"_Unsigned", "true", "_FillValue", (byte)-1, "coordinates", "lat lon")
			.write(f);
	}

	/**
	 * Gently curved global grid of 360 × 240 cells, 2D lon2d and lat2d without bounds, rows waving
	 * by up to 2° of latitude (less within 3° of the poles): tv is the
	 * 30° band of the centre's latitude (0 to 5), _FillValue in columns 200-239 of rows 80-119.
	 */
	public static Path curvilinear(Path dir) throws Exception {
		Path f = dir.resolve("curvilinear.nc");
		int ny = 240;
		int nx = 360;
		double[] lat = fill(ny * nx, k -> -89.625 + 0.75 * (k / nx) + Math.min(2, (90 - Math.abs(-89.625 + 0.75 * (k / nx))) / 1.5)
			* Math.sin(2 * Math.PI * (k % nx) / nx));
		return new Writer(f)
			.dim("time", 1).dim("nj", ny).dim("ni", nx)
			.var("time", DataType.DOUBLE, "time", new double[] {0}, "units", "days since 2000-01-01")
			.var("lat2d", DataType.DOUBLE, "nj ni", lat, "units", "degrees_north")
			.var("lon2d", DataType.DOUBLE, "nj ni", fill(ny * nx, k -> -179.5 + (k % nx)
				+ 2 * Math.sin(Math.PI * (k % nx) / (nx - 1)) * Math.sin(2 * Math.PI * (k / nx) / ny)), "units", "degrees_east")
			.var("tv", DataType.FLOAT, "time nj ni", fillF(ny * nx, k -> (k % nx >= 200 && k % nx < 240
				&& k / nx >= 80 && k / nx < 120) ? -999 : Math.min(5, Math.floor((lat[k] + 90) / 30))),
				"units", "K", "coordinates", "lon2d lat2d", "_FillValue", -999f)
			.write(f);
	}

	/**
	 * Gently curved regional grid of 200 × 150 cells, lon(y,x) about 10°W to 30°E and lat(y,x)
	 * about 35°N to 65°N, without bounds: tas = 3 * (y / 75) + x / 67, six blocks of 0 to 5.
	 */
	public static Path regional(Path dir) throws Exception {
		Path f = dir.resolve("regional.nc");
		int ny = 150;
		int nx = 200;
		return new Writer(f)
			.dim("time", 1).dim("y", ny).dim("x", nx)
			.var("time", DataType.DOUBLE, "time", new double[] {0}, "units", "days since 2000-01-01")
			.var("lat", DataType.DOUBLE, "y x", fill(ny * nx, k -> 35 + 0.2 * (k / nx) + Math.sin(Math.PI * (k % nx) / nx)),
				"units", "degrees_north")
			.var("lon", DataType.DOUBLE, "y x", fill(ny * nx, k -> -10 + 0.2 * (k % nx) + 1.5 * Math.sin(Math.PI * (k / nx) / ny)),
				"units", "degrees_east")
			.var("tas", DataType.FLOAT, "time y x", fillF(ny * nx, k -> 3 * ((k / nx) / 75) + (k % nx) / 67),
				"units", "K", "coordinates", "lon lat")
			.write(f);
	}

	/**
	 * Swath whose lon(time,y,x) and lat(time,y,x) move with time: at time t,
	 * lon = -100 + 5*x + 20*t and lat = 30 + 2*y. rad(time,y,x) = 100*t + 10*y + x,
	 * and rad_yx_t(y,time,x) holds the same values in another dimension order.
	 */
	public static Path aux3d(Path dir) throws Exception {
		Path f = dir.resolve("aux3d_swath.nc");
		int nt = 2;
		int ny = 4;
		int nx = 5;
		float[] radYxT = new float[nt * ny * nx];
		for (int t = 0; t < nt; ++t) {
			for (int j = 0; j < ny; ++j) {
				for (int i = 0; i < nx; ++i) {
					radYxT[(j * nt + t) * nx + i] = 100 * t + 10 * j + i;
				}
			}
		}
		return new Writer(f)
			.dim("time", nt).dim("y", ny).dim("x", nx)
			.var("time", DataType.DOUBLE, "time", new double[] {0, 1}, "units", "hours since 2000-01-01")
			.var("lon", DataType.DOUBLE, "time y x", fill(nt * ny * nx, k -> -100 + 5 * (k % nx) + 20 * (k / (ny * nx))),
				"units", "degrees_east")
			.var("lat", DataType.DOUBLE, "time y x", fill(nt * ny * nx, k -> 30 + 2 * ((k / nx) % ny)),
				"units", "degrees_north")
			.var("rad", DataType.FLOAT, "time y x", fillF(nt * ny * nx, k -> 100 * (k / (ny * nx)) + 10 * ((k / nx) % ny) + k % nx),
				"units", "W m-2", "coordinates", "lon lat")
			.var("rad_yx_t", DataType.FLOAT, "y time x", radYxT, "units", "W m-2", "coordinates", "lon lat")
			.write(f);
	}

	/**
	 * CF compressed reduced grid of 24 points in rows at 60°S (4 points),
	 * 20°S (8), 20°N (8) and 60°N (4), longitudes from 0 evenly around.
	 * t2m = 100*t + point index.
	 */
	public static Path reducedCF(Path dir) throws Exception {
		Path f = dir.resolve("reduced_cf.nc");
		int[] rowLen = {4, 8, 8, 4};
		double[] rowLat = {-60, -20, 20, 60};
		double[] lat = new double[24];
		double[] lon = new double[24];
		int[] index = new int[24];
		int k = 0;
		for (int r = 0; r < 4; ++r) {
			for (int i = 0; i < rowLen[r]; ++i, ++k) {
				lat[k] = rowLat[r];
				lon[k] = 360.0 / rowLen[r] * i;
				index[k] = r * 8 + i;
			}
		}
		return new Writer(f)
			.dim("time", 2).dim("nlat", 4).dim("nlon", 8).dim("rgrid", 24)
			.var("time", DataType.DOUBLE, "time", new double[] {0, 1}, "units", "days since 2000-01-01")
			.var("rgrid", DataType.INT, "rgrid", index, "compress", "nlat nlon")
			.var("lat", DataType.DOUBLE, "rgrid", lat, "units", "degrees_north")
			.var("lon", DataType.DOUBLE, "rgrid", lon, "units", "degrees_east")
			.var("t2m", DataType.FLOAT, "time rgrid", fillF(48, i -> 100 * (i / 24) + i % 24),
				"units", "K", "coordinates", "lat lon")
			.write(f);
	}

	/**
	 * Gathered grid over lat(nj,ni) 40°N to 46°N and lon(nj,ni) 10°W to 0°,
	 * storing only 8 of the 20 cells: flat indices j*5+i = 0,1,2,6,7,8,12,18.
	 * lai = 10*t + position along land.
	 */
	public static Path reduced2D(Path dir) throws Exception {
		Path f = dir.resolve("reduced_2d.nc");
		return new Writer(f)
			.dim("time", 2).dim("nj", 4).dim("ni", 5).dim("land", 8)
			.var("time", DataType.DOUBLE, "time", new double[] {0, 1}, "units", "days since 2000-01-01")
			.var("lat", DataType.DOUBLE, "nj ni", fill(20, k -> 40 + 2 * (k / 5)), "units", "degrees_north")
			.var("lon", DataType.DOUBLE, "nj ni", fill(20, k -> -10 + 2.5 * (k % 5)), "units", "degrees_east")
			.var("land", DataType.INT, "land", new int[] {0, 1, 2, 6, 7, 8, 12, 18}, "compress", "nj ni")
			.var("lai", DataType.FLOAT, "time land", fillF(16, i -> 10 * (i / 8) + i % 8),
				"units", "1", "coordinates", "lat lon")
			.write(f);
	}

	public static Path isccp(Path dir) throws Exception {
		return isccp(dir, false);
	}

	/**
	 * ISCCP equal-area grid of 12 cells in rows at 45°S (3 cells), the
	 * equator (6) and 45°N (3), or in the reverse order (north to south).
	 * cldamt = 100*t + cell index.
	 */
	public static Path isccp(Path dir, boolean northToSouth) throws Exception {
		Path f = dir.resolve("isccp_eqcell.nc");
		int[] rowLen = {3, 6, 3};
		double[] rowLat = northToSouth ? new double[] {45, 0, -45} : new double[] {-45, 0, 45};
		double[] lat = new double[12];
		double[] lon = new double[12];
		int k = 0;
		for (int r = 0; r < 3; ++r) {
			for (int i = 0; i < rowLen[r]; ++i, ++k) {
				lat[k] = rowLat[r];
				lon[k] = 360.0 / rowLen[r] * (i + 0.5);
			}
		}
		return new Writer(f)
			.dim("time", 2).dim("eqcell", 12)
			.var("time", DataType.DOUBLE, "time", new double[] {0, 1}, "units", "days since 2000-01-01")
			.var("eqlat", DataType.DOUBLE, "eqcell", lat, "units", "degrees_north")
			.var("eqlon", DataType.DOUBLE, "eqcell", lon, "units", "degrees_east")
			.var("cldamt", DataType.FLOAT, "time eqcell", fillF(24, i -> 100 * (i / 12) + i % 12), "units", "%")
			.write(f);
	}

	/**
	 * A real CAM-SE ne30np4 grid: the equiangular cubed sphere of 6 x 30 x 30
	 * elements with 4 x 4 GLL points each, shared points merged, giving 48602
	 * nodes and 48600 sub-cells (element_corners, 1-based). PS = 1000 + lat.
	 */
	public static Path camse(Path dir) throws Exception {
		Path f = dir.resolve("camse_ne30np4.nc");
		int ne = 30;
		double[] gll = {-1, -1 / Math.sqrt(5), 1 / Math.sqrt(5), 1};
		Map<String, Integer> nodeOf = new HashMap<>();
		List<double[]> nodes = new ArrayList<>();
		int[][] corners = new int[4][6 * ne * ne * 9];
		int cell = 0;
		for (int face = 0; face < 6; ++face) {
			for (int ej = 0; ej < ne; ++ej) {
				for (int ei = 0; ei < ne; ++ei) {
					int[][] id = new int[4][4];
					for (int gj = 0; gj < 4; ++gj) {
						for (int gi = 0; gi < 4; ++gi) {
							double a = Math.PI / 4 * (-1 + 2 * (ei + (gll[gi] + 1) / 2) / ne);
							double b = Math.PI / 4 * (-1 + 2 * (ej + (gll[gj] + 1) / 2) / ne);
							double[] p = facePoint(face, Math.tan(a), Math.tan(b));
							String key = Math.round(p[0] * 1e9) + "," + Math.round(p[1] * 1e9) + "," + Math.round(p[2] * 1e9);
							Integer n = nodeOf.get(key);
							if (n == null) {
								n = nodes.size();
								nodeOf.put(key, n);
								nodes.add(p);
							}
							id[gj][gi] = n;
						}
					}
					for (int sj = 0; sj < 3; ++sj) {
						for (int si = 0; si < 3; ++si, ++cell) {
							corners[0][cell] = id[sj][si] + 1;
							corners[1][cell] = id[sj][si + 1] + 1;
							corners[2][cell] = id[sj + 1][si + 1] + 1;
							corners[3][cell] = id[sj + 1][si] + 1;
						}
					}
				}
			}
		}
		int ncol = nodes.size();
		double[] lat = new double[ncol];
		double[] lon = new double[ncol];
		for (int n = 0; n < ncol; ++n) {
			double[] p = nodes.get(n);
			lat[n] = Math.toDegrees(Math.asin(p[2]));
			lon[n] = (Math.toDegrees(Math.atan2(p[1], p[0])) + 360) % 360;
		}
		int[] ec = new int[4 * cell];
		for (int c = 0; c < 4; ++c) {
			System.arraycopy(corners[c], 0, ec, c * cell, cell);
		}
		return new Writer(f)
			.global("source", "CAM").global("case", "test_ne30np4").global("np", 4)
			.dim("time", 1).dim("ncol", ncol).dim("ncorners", 4).dim("ncell", cell)
			.var("time", DataType.DOUBLE, "time", new double[] {0}, "units", "days since 2000-01-01")
			.var("lat", DataType.DOUBLE, "ncol", lat, "units", "degrees_north")
			.var("lon", DataType.DOUBLE, "ncol", lon, "units", "degrees_east")
			.var("element_corners", DataType.INT, "ncorners ncell", ec)
			.var("PS", DataType.FLOAT, "time ncol", fillF(ncol, n -> 1000 + lat[n]), "units", "hPa")
			.write(f);
	}

	/**
	 * A GMAO (GEOS) cubed sphere of 6 faces of 4 x 4 cells, lons and lats(nf,Ydim,Xdim)
	 * at the cell centres. T = 1000 + lat.
	 */
	public static Path gmao(Path dir) throws Exception {
		Path f = dir.resolve("gmao_c4.nc");
		int n = 4;
		double[] lat = new double[6 * n * n];
		double[] lon = new double[6 * n * n];
		for (int face = 0, k = 0; face < 6; ++face) {
			for (int j = 0; j < n; ++j) {
				for (int i = 0; i < n; ++i, ++k) {
					double[] p = facePoint(face, Math.tan(Math.PI / 4 * (-1 + (2 * i + 1.0) / n)),
						Math.tan(Math.PI / 4 * (-1 + (2 * j + 1.0) / n)));
					lat[k] = Math.toDegrees(Math.asin(p[2]));
					lon[k] = Math.toDegrees(Math.atan2(p[1], p[0]));
				}
			}
		}
		return new Writer(f)
			.dim("time", 1).dim("nf", 6).dim("Ydim", n).dim("Xdim", n)
			.var("lons", DataType.DOUBLE, "nf Ydim Xdim", lon, "units", "degrees_east")
			.var("lats", DataType.DOUBLE, "nf Ydim Xdim", lat, "units", "degrees_north")
			.var("T", DataType.FLOAT, "time nf Ydim Xdim", fillF(6 * n * n, k -> 1000 + lat[k]), "units", "K")
			.write(f);
	}

	// Unit vector of the point (1, x, y) of a cube face.
	private static double[] facePoint(int face, double x, double y) {
		double[] p;
		switch (face) {
			case 0: p = new double[] {1, x, y}; break;
			case 1: p = new double[] {-x, 1, y}; break;
			case 2: p = new double[] {-1, -x, y}; break;
			case 3: p = new double[] {x, -1, y}; break;
			case 4: p = new double[] {-y, x, 1}; break;
			default: p = new double[] {y, x, -1}; break;
		}
		double r = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
		return new double[] {p[0] / r, p[1] / r, p[2] / r};
	}

	/**
	 * CF single trajectory of 10 points: lon = 10 + i, lat = 20 + 2*i, one
	 * hour apart; O3 = 30 + i.
	 */
	public static Path trajectorySingle(Path dir) throws Exception {
		Path f = dir.resolve("traj_single.nc");
		return new Writer(f)
			.global("featureType", "trajectory")
			.dim("obs", 10).dim("name_strlen", 8)
			.var("trajectory", DataType.CHAR, "name_strlen", "flight1", "cf_role", "trajectory_id")
			.var("time", DataType.DOUBLE, "obs", fill(10, i -> 3600 * i),
				"units", "seconds since 2010-01-01 00:00:00", "standard_name", "time")
			.var("lat", DataType.DOUBLE, "obs", fill(10, i -> 20 + 2 * i), "units", "degrees_north")
			.var("lon", DataType.DOUBLE, "obs", fill(10, i -> 10 + i), "units", "degrees_east")
			.var("alt", DataType.DOUBLE, "obs", fill(10, i -> 1000 + 10 * i), "units", "m", "positive", "up")
			.var("O3", DataType.FLOAT, "obs", fillF(10, i -> 30 + i), "units", "ppb",
				"coordinates", "time lat lon alt")
			.write(f);
	}

	/**
	 * Three CF trajectories of 15 points, lon/lat/time(trajectory,obs):
	 * lon = 100*k + i, lat = 10*k + i for trajectory k. T = 100*k + i.
	 */
	public static Path trajectoryMulti(Path dir) throws Exception {
		Path f = dir.resolve("traj_multi.nc");
		return new Writer(f)
			.global("featureType", "trajectory")
			.dim("trajectory", 3).dim("obs", 15)
			.var("trajectory", DataType.INT, "trajectory", new int[] {1, 2, 3}, "cf_role", "trajectory_id")
			.var("time", DataType.DOUBLE, "trajectory obs", fill(45, k -> 60 * (k % 15)),
				"units", "minutes since 2010-01-01", "standard_name", "time")
			.var("lat", DataType.DOUBLE, "trajectory obs", fill(45, k -> 10 * (k / 15) + k % 15), "units", "degrees_north")
			.var("lon", DataType.DOUBLE, "trajectory obs", fill(45, k -> 100 * (k / 15) + k % 15), "units", "degrees_east")
			.var("T", DataType.FLOAT, "trajectory obs", fillF(45, k -> 100 * (k / 15) + k % 15), "units", "K",
				"coordinates", "time lat lon")
			.write(f);
	}

	/** A trajectory without featureType: time, latitude, longitude(sample) and CO(sample). */
	public static Path trajectoryNoFeatureType(Path dir) throws Exception {
		Path f = dir.resolve("traj_noft.nc");
		return new Writer(f)
			.dim("sample", 6)
			.var("time", DataType.DOUBLE, "sample", fill(6, i -> i), "units", "days since 2010-01-01")
			.var("latitude", DataType.DOUBLE, "sample", fill(6, i -> -10 - i), "units", "degrees_north")
			.var("longitude", DataType.DOUBLE, "sample", fill(6, i -> 200 + i), "units", "degrees_east")
			.var("CO", DataType.FLOAT, "sample", fillF(6, i -> i), "units", "ppb",
				"coordinates", "time latitude longitude")
			.write(f);
	}

	private NcTestFiles() {}
}
