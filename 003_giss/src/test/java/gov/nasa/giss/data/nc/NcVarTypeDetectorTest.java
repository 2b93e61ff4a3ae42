/*
 * Builds fixture files with NcTestFiles in a JUnit temporary folder, opens each as an NcDataset
 * and checks the type string that each variable's getNcType gives against the toString of an
 * expected type object. It also checks the coordinate kind of single variables and how the set of
 * visible children changes when the dataset is added to an NcDatasetList with a variable class.
 * Each test closes the underlying netCDF file through getNjDataset once its checks are done.
 */
package gov.nasa.giss.data.nc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Open files and classify their variables as the sources tree does. */
class NcVarTypeDetectorTest {

	@TempDir
	Path dir;

	/** Returns the variable node of that name among the dataset's shown children. */
	static NcVariable variable(NcDataset ncd, String name) {
		// Only the dataset's current children are searched, so a variable hidden by the
		// visible-class filter gives null, as the filter check below relies on.
		for (int i = 0; i < ncd.getChildCount(); ++i) {
			NcDataNode node = (NcDataNode)ncd.getChildAt(i);
			if (node instanceof NcVariable && node.getName().equals(name)) {
				return (NcVariable)node;
			}
		}
		return null;
	}

	/** Returns the type of the named variable as the sources tree shows it. */
	private static String type(NcDataset ncd, String name) {
		NcVariable ncv = variable(ncd, name);
		// The variable name is the failure message, so a missing variable fails with its name
		// instead of a NullPointerException on the next line.
		assertNotNull(ncv, name);
		return ncv.getNcType();
	}

	private static String alt(NcAltGridding g) {
		// Expected and actual types are compared as strings, so the expected gridding is wrapped
		// in its var type and rendered the same way getNcType renders it.
		return new NcAltGriddingVarType(g).toString();
	}

	@Test
	void regularGridScalarAndText() throws Exception {
		NcDataset ncd = new NcDataset(NcTestFiles.gridLonLat(dir).toString());
		// temp spans time, lev, lat and lon; ps and daily have no lev and differ from it only in
		// the third flag.
		assertEquals(new NcCartesianVarType(true, true, true, true).toString(), type(ncd, "temp"));
		// A latitude_longitude grid mapping falls through to the axes.
		assertEquals(new NcCartesianVarType(true, true, false, true).toString(), type(ncd, "ps"));
		// An absolute "day as %Y%m%d.%f" date is a time dimension too.
		assertEquals(new NcCartesianVarType(true, true, false, true).toString(), type(ncd, "daily"));
		// region_area lies on the char-labelled region dimension, crs has no dimensions and
		// title_text is a char string.
		assertEquals(NcVarType.ONED.toString(), type(ncd, "region_area"));
		assertEquals(NcVarType.SCALAR.toString(), type(ncd, "crs"));
		assertEquals(NcVarType.OTHER.toString(), type(ncd, "title_text"));
		assertEquals(NcCoordinateVarType.VERTICAL, NcVarTypeDetector.getCoordinateVarType(ncd.getNjVariable("lev")));
		assertEquals(NcCoordinateVarType.LONGITUDE, NcVarTypeDetector.getCoordinateVarType(ncd.getNjVariable("lon")));

		// The sources tree shows only the map variables when asked to.
		NcDatasetList list = new NcDatasetList();
		// After adding with GEOREFERENCED only map variables stay visible; the three checked names
		// keep their file order.
		list.addDataset(ncd, NcVarClass.GEOREFERENCED);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < ncd.getChildCount(); ++i) {
			shown.add(((NcDataNode)ncd.getChildAt(i)).getName());
		}
		// Only the last three names are compared, so any children shown before the variables do
		// not matter.
		assertEquals(List.of("temp", "ps", "daily"), shown.subList(shown.size() - 3, shown.size()));
		assertEquals(null, variable(ncd, "region_area"));
		// Switching to ALL brings back the variables that the georeferenced filter hid.
		ncd.setVisibleVarClass(null, NcVarClass.ALL);
		assertNotNull(variable(ncd, "region_area"));
		ncd.getNjDataset().close();
	}

	@Test
	void projectedAndRotatedGrids() throws Exception {
		NcDataset lcc = new NcDataset(NcTestFiles.projLambert(dir).toString());
		assertEquals(alt(NcAltGridding.LAMBERT_CONFORMAL), type(lcc, "tas"));
		lcc.getNjDataset().close();

		NcDataset rot = new NcDataset(NcTestFiles.rotatedDims(dir).toString());
		assertEquals(alt(NcAltGridding.ROTATED_POLE), type(rot, "pr"));
		rot.getNjDataset().close();
	}

	@Test
	void alternativeLonLatGrids() throws Exception {
		// Each row gives the NcTestFiles method that builds the file, the variable, and the
		// NcAltGridding constant name it must be typed as; aux3d is checked in both of its
		// dimension orders.
		String[][] cases = {
			{"reducedCF", "t2m", "REDUCED_1"},
			{"reduced2D", "lai", "REDUCED_2"},
			{"isccp", "cldamt", "REDUCED_ISCCP"},
			{"aux2d", "sst", "AUXILIARY_2D"},
			{"aux3d", "rad", "AUXILIARY_3D"},
			{"aux3d", "rad_yx_t", "AUXILIARY_3D"},
			{"camse", "PS", "CUBED_SPHERE_CAM_SE"},
			{"gmao", "T", "CUBED_SPHERE_SIMPLE"},
		};
		for (String[] c : cases) {
			// getMethod with a single Path parameter selects the one-argument isccp overload, so
			// the south-to-north file is used.
			Path p = (Path)NcTestFiles.class.getMethod(c[0], Path.class).invoke(null, dir);
			NcDataset ncd = new NcDataset(p.toString());
			assertEquals(alt(NcAltGridding.valueOf(c[2])), type(ncd, c[1]), c[1]);
			ncd.getNjDataset().close();
		}
	}

	@Test
	void trajectories() throws Exception {
		String traj = new NcDiscreteVarType(NcGeometryType.TRAJECTORY).toString();

		NcDataset single = new NcDataset(NcTestFiles.trajectorySingle(dir).toString());
		assertEquals(NcGeometryType.TRAJECTORY, single.getGeometry());
		assertEquals(traj, type(single, "O3"));
		// The char trajectory_id variable is not itself typed as a trajectory.
		assertEquals(NcVarType.OTHER.toString(), type(single, "trajectory"));
		single.getNjDataset().close();

		NcDataset multi = new NcDataset(NcTestFiles.trajectoryMulti(dir).toString());
		assertEquals(traj, type(multi, "T"));
		multi.getNjDataset().close();

		// Without featureType a trajectory is found from its coordinates.
		NcDataset noft = new NcDataset(NcTestFiles.trajectoryNoFeatureType(dir).toString());
		// With no featureType attribute the dataset reports no geometry, yet CO is still typed as
		// a trajectory from its coordinates attribute.
		assertEquals(null, noft.getGeometry());
		assertEquals(traj, type(noft, "CO"));
		noft.getNjDataset().close();
	}
}
