package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.Panoply;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcVarClass;
import gov.nasa.giss.data.nc.NcVarTypeDetector;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanQuitHandler;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableModel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.nc2.dataset.VariableDS;

/**
 * The viewer's start and the storing of the window's place and the preferences
 * at quit.
 */
public class PanStartTest {

	@TempDir
	Path dir;

	/**
	 * The started viewer shows the Sources window with its title, toolbar, three tabs and
	 * status line. Files given on the command line open, each listing its variables with the kind
	 * NcVarTypeDetector gives; a file that isn't netCDF is refused with a message while the
	 * others still open.
	 */
	@Test
	public void startShowsSourcesWindowAndOpensCommandLineFiles() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();

		assertTrue(ViewerGui.onEdt(() -> sframe.getTitle()).endsWith("Sources"), "window title");
		JToolBar toolbar = ViewerGui.find(sframe, JToolBar.class, Component::isShowing);
		assertTrue(ViewerGui.onEdt(() -> toolbar.getComponentCount()) > 3, "toolbar buttons");
		JTabbedPane tabs = ViewerGui.find(sframe, JTabbedPane.class, Component::isShowing);
		assertEquals(Arrays.asList("Datasets", "Catalogs", "Bookmarks"), ViewerGui.onEdt(() -> {
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
			return titles;
		}));
		Component status = ViewerGui.find(sframe, Component.class, c -> "status-bar".equals(c.getName()));
		assertTrue(ViewerGui.onEdt(() -> status.isShowing() && status.getHeight() > 0), "status line");
		assertTrue(ViewerGui.onEdt(() -> status.getX() == 0 && status.getWidth() == status.getParent().getWidth()), "status line across the window");

		String grid = NcTestFiles.gridLonLat(dir).toString();
		String lambert = NcTestFiles.projLambert(dir).toString();
		Path bad = dir.resolve("notes.nc");
		Files.write(bad, "not a netCDF file\n".getBytes(StandardCharsets.US_ASCII));

		// The command-line path of the start (main of a running viewer takes it too).
		Panoply.main(new String[] {grid, bad.toString(), lambert});

		String message = ViewerGui.answerMessage();
		assertTrue(message.contains("notes.nc"), message);
		PanDnVPanel dnv = (PanDnVPanel) ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.DATASETS));
		ViewerGui.waitFor(() -> datasetLocations(dnv).containsAll(Arrays.asList(grid, lambert)), "both netCDF files to open");
		assertFalse(datasetLocations(dnv).contains(bad.toString()), "the bad file is not listed");

		// Each variable appears under its dataset with the kind the detector gives it (all
		// variables shown, whatever an earlier test left the filter at).
		NcVarClass shownClass = ViewerGui.onEdt(() -> dnv.getVisibleVarClass());
		ViewerGui.onEdt(() -> dnv.setVisibleVarClass(NcVarClass.ALL));
		TreeTable table = ViewerGui.find(dnv, TreeTable.class, t -> true);
		int checked = 0;
		for (NcDataset ncd : ViewerGui.onEdt(() -> dnv.getDatasets())) {
			if (!ncd.getLongName().startsWith(dir.toString())) continue;
			ViewerGui.onEdt(() -> table.getTreeTableModel().setExpanded(ncd, true));
			Enumeration<?> nodes = ncd.depthFirstEnumeration();
			while (nodes.hasMoreElements()) {
				Object node = nodes.nextElement();
				if (!(node instanceof NcVariable)) continue;
				NcVariable ncv = (NcVariable) node;
				String kind = NcVarTypeDetector.getVarType(ncd, ncv.getGrouping(), (VariableDS) ncv.getObject()).toString();
				ViewerGui.onEdt(() -> table.getTreeTableModel().expandTo(ncv));
				ViewerGui.waitFor(() -> rowShows(table, ncv.getName(), kind),
						"variable " + ncv.getName() + " listed as " + kind);
				checked++;
			}
		}
		assertTrue(checked >= 20, "variables of both files listed: " + checked);
		ViewerGui.onEdt(() -> dnv.setVisibleVarClass(shownClass));
	}

	/**
	 * The Sources window's size and place and a changed preference are written to the
	 * user's folder at quit, and preferences read from that folder at the next start have them.
	 */
	@Test
	public void quitStoresWindowBoundsAndPreferences() {
		PanSourcesFrame sframe = ViewerGui.start();
		PanPreferences prefs = PanPreferences.getSharedInstance();

		ViewerGui.onEdt(() -> {
			sframe.setLocation(70, 60);
			sframe.setSize(sframe.getWidth() + 40, sframe.getHeight() + 30);
		});
		ViewerGui.waitFor(() -> prefs.getInt("sources:bounds.left") == sframe.getLocationOnScreen().x
				&& prefs.getInt("sources:bounds.width") == contentWidth(sframe), "the window's bounds in the preferences");
		int left = ViewerGui.onEdt(() -> sframe.getLocationOnScreen().x);
		int top = ViewerGui.onEdt(() -> sframe.getLocationOnScreen().y);
		int width = prefs.getInt("sources:bounds.width");
		int height = prefs.getInt("sources:bounds.height");
		boolean dialog = prefs.getBoolean("files:launch.dialog");
		prefs.setBoolean("files:launch.dialog", !dialog);
		String sorting = prefs.getString("sources:datasets.sorting");
		String otherSorting = "ALPHA".equals(sorting) ? "NONE" : "ALPHA";
		prefs.set("sources:datasets.sorting", otherSorting);

		// The saving part of quit (quit itself then ends the JVM).
		PanQuitHandler.saveAll();
		File stored = PanPreferences.getDefaultStoreFile();
		assertTrue(stored.getPath().startsWith(ViewerGui.home().getPath()), "stored in the user's folder");
		assertTrue(stored.isFile(), "preferences file written");

		PanPreferences next = new PanPreferences(stored);
		assertEquals(left, next.getInt("sources:bounds.left"));
		assertEquals(top, next.getInt("sources:bounds.top"));
		assertEquals(width, next.getInt("sources:bounds.width"));
		assertEquals(height, next.getInt("sources:bounds.height"));
		assertEquals(!dialog, next.getBoolean("files:launch.dialog"));
		assertEquals(otherSorting, next.getString("sources:datasets.sorting"));
		// Keys the store file doesn't change keep their defaults, with their types.
		assertEquals(0.0, next.getDouble("plot:lonlat.proj.lon0"));

		prefs.setBoolean("files:launch.dialog", dialog);
		prefs.set("sources:datasets.sorting", sorting);
	}

	private static int contentWidth(PanSourcesFrame sframe) {
		Container content = (Container) sframe.getContentPane().getComponent(0);
		return content.getWidth();
	}

	/** Where the listed datasets were opened from. */
	private static Set<String> datasetLocations(PanDnVPanel dnv) {
		return ViewerGui.onEdt(() -> {
			Set<String> locations = new HashSet<>();
			for (NcDataset ncd : dnv.getDatasets()) locations.add(ncd.getLongName());
			return locations;
		});
	}

	private static boolean rowShows(TreeTable table, String name, String kind) {
		TreeTableModel model = table.getTreeTableModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			if (String.valueOf(model.getValueAt(row, 0)).equals(name)
					&& String.valueOf(model.getValueAt(row, 2)).equals(kind)) return true;
		}
		return false;
	}
}
