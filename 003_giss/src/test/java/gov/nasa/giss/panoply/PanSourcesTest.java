/*
 * Drives the Sources window's Datasets tab end to end: each test writes small netCDF files into
 * its own temporary directory and opens them by the File menu and a file dialog, or directly
 * through ViewerGui. Tests then act through menus, context menus, the search bar and toolbar
 * buttons, and read the tree table, info pane and exported files back. Results of a click are
 * checked with waitFor, which polls until the condition holds, and table or panel state is read
 * through onEdt. Datasets left open by one test can show up in the next, so each test removes what
 * it opened or clears the tab before it starts.
 */
package gov.nasa.giss.panoply;

import static gov.nasa.giss.panoply.ViewerGui.click;
import static gov.nasa.giss.panoply.ViewerGui.clickMenu;
import static gov.nasa.giss.panoply.ViewerGui.find;
import static gov.nasa.giss.panoply.ViewerGui.onEdt;
import static gov.nasa.giss.panoply.ViewerGui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.data.nc.NcDataNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableModel;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Sources window's Datasets tab, driven through the viewer's menus, dialogs, toolbar and
 * table.
 */
class PanSourcesTest {

	/**
	 * JUnit gives each test a fresh directory; the generated netCDF files and the exported CDL,
	 * CSV and text files all go here.
	 */
	@TempDir
	Path tmp;

	/** File ▸ Open, the View menu's filter, sorting, the info panel, toolbar labels. */
	@Test
	void openFilterSortInfoAndToolbar() throws Exception {
		PanSourcesFrame frame = ViewerGui.start();
		Path grid = NcTestFiles.gridLonLat(tmp);

		clickMenu(frame, "file-menu", "open");
		ViewerGui.chooseFile(grid.toFile());
		PanDnVPanel dp = datasets(frame);
		NcDataset ncd = waitForDataset(dp, grid);
		TreeTable table = find(frame, TreeTable.class, t -> "datasets-table".equals(t.getName()));
		onEdt(() -> table.getTreeTableModel().setExpanded(ncd, true));

		// the variable-class filter
		clickMenu(frame, "view-menu", "show-georeferenced-vars");
		// The georeferenced filter leaves three variables, while show-all lists 17; the file's own
		// order must differ from a case-insensitive sort so that the sort check below can tell the
		// two orders apart.
		waitFor(() -> children(table, ncd).equals(List.of("temp", "ps", "daily")), "georeferenced variables only");
		clickMenu(frame, "view-menu", "show-all-vars");
		waitFor(() -> children(table, ncd).size() == 17, "every variable");
		List<String> fileOrder = children(table, ncd);
		List<String> sorted = new ArrayList<>(fileOrder);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertNotEquals(sorted, fileOrder);

		// sorting by name, from the table's context menu, and back to file order
		for (int i = 0; i < 2; i++) {
			// A right-button press with the popup-trigger flag set, at (20, 5) inside the table,
			// opens its context menu; the first pass through the loop expects names sorted, the
			// second expects file order back.
			onEdt(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				MouseEvent.BUTTON3_DOWN_MASK, 20, 5, 1, true, MouseEvent.BUTTON3)));
			click(find(frame, JMenuItem.class, m -> "sort-by-name".equals(m.getName()) && m.isShowing()));
			List<String> expected = (i == 0) ? sorted : fileOrder;
			waitFor(() -> children(table, ncd).equals(expected), (i == 0) ? "names in order" : "file order");
		}

		// the info panel: plain and enhanced description, hidden on its toggle
		JEditorPane info = find(frame, JEditorPane.class, p -> "info-pane".equals(p.getName()));
		onEdt(() -> table.setSelectedNode(ncd));
		// Whether the description starts in enhanced mode is read, not assumed, so the two toggles
		// pass whichever mode the preferences hold; each toggle must flip the presence of
		// _CoordSysBuilder.
		waitFor(() -> info.getText().contains("temp(time=4, lev=3, lat=5, lon=8)"), "the dataset's description");
		boolean enhanced = onEdt(() -> info.getText().contains("_CoordSysBuilder"));
		clickMenu(frame, "view-menu", "toggle-enhanced-mode");
		waitFor(() -> info.getText().contains("_CoordSysBuilder") != enhanced, "the other description");
		clickMenu(frame, "view-menu", "toggle-enhanced-mode");
		waitFor(() -> info.getText().contains("_CoordSysBuilder") == enhanced, "the first description");
		onEdt(() -> table.setSelectedNode(ViewerGui.variable(ncd, "lat")));
		waitFor(() -> info.getText().startsWith("float lat(lat=5)"), "the variable's description");
		// Visibility of the info pane is likewise read first, so the two toggles check a flip and
		// a return rather than a fixed state.
		boolean shown = onEdt(info::isShowing);
		clickMenu(frame, "view-menu", "toggle-info");
		waitFor(() -> info.isShowing() != shown, "the info panel hidden or shown");
		clickMenu(frame, "view-menu", "toggle-info");
		waitFor(() -> info.isShowing() == shown, "the info panel back");

		// toolbar labels
		JButton plot = find(frame, JButton.class, b -> "create-plot".equals(b.getName()));
		// With labels toggled, both the hidden-text flag and the button's preferred height must
		// change; the height is captured before the toggle for that comparison.
		boolean hidden = onEdt(plot::getHideActionText);
		int height = onEdt(() -> plot.getPreferredSize().height);
		Component bar = plot.getParent();
		onEdt(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			MouseEvent.BUTTON3_DOWN_MASK, 2, 2, 1, true, MouseEvent.BUTTON3)));
		// The toolbar's context menu item is found by its text, as it is the only one here without
		// a lookup name.
		click(find(frame, JMenuItem.class, m -> m.isShowing() && "Toolbar Labels".equals(m.getText())));
		waitFor(() -> plot.getHideActionText() != hidden, "the labels toggled");
		assertNotEquals(height, (int)onEdt(() -> plot.getPreferredSize().height));

		// The toggle is kept in the shared preferences, so writing !hidden back to
		// sources:toolbar.labels and refreshing restores the starting layout for later tests.
		onEdt(() -> {  // put them back
			PanPreferences.getSharedInstance().setBoolean("sources:toolbar.labels", !hidden);
			frame.refresh();
		});
		onEdt(() -> dp.removeNode(ncd));
	}

	/** Find and Find Next select variables by name; remove one and remove all. */
	@Test
	void findAndRemove() throws Exception {
		Path grid = NcTestFiles.gridLonLat(tmp);
		Path traj = NcTestFiles.trajectoryNoFeatureType(tmp);
		PanSourcesFrame frame = ViewerGui.start();
		PanDnVPanel dp = datasets(frame);
		onEdt(dp::clear);  // only this test's datasets, whatever earlier tests left open
		NcDataset ncd = ViewerGui.open(grid.toFile());
		NcDataset trajDs = ViewerGui.open(traj.toFile());
		onEdt(() -> dp.setSelectedNode(ncd));

		clickMenu(frame, "edit-menu", "find");
		JTextField field = find(frame, JTextField.class, f -> "search-field".equals(f.getName()) && f.isShowing());
		onEdt(() -> {
			// The search text is upper case while the expected list compares lower-cased names, so
			// the search must match case-insensitively.
			field.setText("LAT");
			field.postActionEvent();
		});
		// the variables whose names hold "lat", in the order listed from the selected dataset on
		TreeTable table = find(dp, TreeTable.class, t -> true);
		// Rotating the list of all nodes so the selected dataset comes first gives the order a
		// search starting at the selection visits; the first three matches are lat_bnds and lat
		// from the grid file, then latitude, which the check below places in the trajectory
		// dataset.
		List<NcVariable> expected = onEdt(() -> {
			List<Object> all = table.getTreeTableModel().getAllNodes();
			Collections.rotate(all, -all.indexOf(ncd));
			return all.stream().filter(n -> n instanceof NcVariable).map(n -> (NcVariable)n)
				.filter(v -> v.getName().toLowerCase().contains("lat")).limit(3).toList();
		});
		assertEquals(List.of("lat_bnds", "lat", "latitude"), expected.stream().map(NcVariable::getName).toList());
		waitFor(() -> dp.getSelectedNode() == expected.get(0), "the first variable named *lat*");
		for (int i = 1; i < 3; i++) {
			NcVariable next = expected.get(i);
			clickMenu(frame, "edit-menu", "find-next");
			waitFor(() -> dp.getSelectedNode() == next, "the next variable named *lat*");
		}
		assertTrue(expected.get(2).getDataset() == trajDs);

		// A name with no match must leave the selection on the last variable found and show the
		// not-found note instead.
		onEdt(() -> field.setText("nosuchname"));
		clickMenu(frame, "edit-menu", "find-next");
		JLabel note = find(frame, JLabel.class, l -> "search-note".equals(l.getName()));
		waitFor(() -> note.getText().contains("not found"), "the not-found message");
		assertTrue(dp.getSelectedNode() == expected.get(2));
		click(find(frame, JButton.class, b -> "search-done".equals(b.getName())));
		waitFor(() -> !field.isShowing(), "the search bar closed");

		// remove the selected dataset, then all
		onEdt(() -> dp.setSelectedNode(trajDs));
		// Clear removes only the selected dataset, leaving the grid dataset; remove-all then
		// empties the tab, after which isDatasetOpen reports false.
		clickMenu(frame, "edit-menu", "clear");
		waitFor(() -> !Arrays.asList(dp.getDatasets()).contains(trajDs), "the dataset removed");
		assertTrue(Arrays.asList(dp.getDatasets()).contains(ncd));
		click(find(frame, JButton.class, b -> "remove-all".equals(b.getName())));
		waitFor(() -> dp.getDatasets().length == 0, "every dataset removed");
		assertFalse(frame.isDatasetOpen());
	}

	/** Export CDL, CSV and text, each to a file chosen in a dialog. */
	@Test
	void exportCdlCsvText() throws Exception {
		Path grid = NcTestFiles.gridLonLat(tmp);
		NcDataset ncd = ViewerGui.open(grid.toFile());
		PanSourcesFrame frame = ViewerGui.start();
		PanDnVPanel dp = datasets(frame);

		onEdt(() -> dp.setSelectedNode(ncd));
		// The CDL export writes the plain header, so the enhanced-mode attribute _CoordSysBuilder
		// must be absent.
		File cdl = tmp.resolve("header.cdl").toFile();
		clickMenu(frame, "file-export-menu", "export-cdl");
		ViewerGui.chooseFile(cdl);
		waitFor(cdl::exists, "the CDL file");
		String text = read(cdl);
		assertTrue(text.startsWith("netcdf "), text);
		assertTrue(text.contains("float temp(time=4, lev=3, lat=5, lon=8);"), text);
		assertTrue(text.contains(":units = \"K\";"), text);
		assertFalse(text.contains("_CoordSysBuilder"), text);

		onEdt(() -> dp.setSelectedNode(ViewerGui.variable(ncd, "ps")));
		File csv = tmp.resolve("ps.csv").toFile();
		clickMenu(frame, "file-export-menu", "export-csv");
		ViewerGui.chooseFile(csv);
		waitFor(csv::exists, "the CSV file");
		List<String> lines = Files.readAllLines(csv.toPath());
		// 161 lines are a header plus 160 rows, one per cell of 4 times by 5 latitudes by 8
		// longitudes; ps rises by one per cell, from 1000 at the first row to 1159 at the last.
		assertEquals(161, lines.size());
		assertEquals("time,lat,lon,ps", lines.get(0));
		assertEquals("15.5,-72.0,22.5,1000.0", lines.get(1));
		assertEquals("105.0,72.0,337.5,1159.0", lines.get(160));

		File txt = tmp.resolve("ps").toFile();  // the dialog adds the extension
		clickMenu(frame, "file-export-menu", "export-text");
		ViewerGui.chooseFile(txt);
		File txtFile = tmp.resolve("ps.txt").toFile();
		waitFor(txtFile::exists, "the text file");
		lines = Files.readAllLines(txtFile.toPath());
		assertEquals("Variable: ps", lines.get(0));
		assertTrue(lines.contains("Units: hPa"), lines.toString());
		// Each slice takes 7 lines, so slice 3's header sits at first plus 21 and its last row at
		// first plus 26, holding 1152 to 1159, that is 1000 plus 3 times 40 plus 4 times 8.
		int first = lines.indexOf("[0, :, :]");
		assertTrue(first > 0, lines.toString());
		assertEquals("1000.0\t1001.0\t1002.0\t1003.0\t1004.0\t1005.0\t1006.0\t1007.0", lines.get(first + 1));
		assertEquals("[3, :, :]", lines.get(first + 3 * 7));  // a header, 5 rows and a blank line per slice
		assertEquals("1152.0\t1153.0\t1154.0\t1155.0\t1156.0\t1157.0\t1158.0\t1159.0", lines.get(first + 3 * 7 + 5));

		onEdt(() -> dp.removeNode(ncd));
	}

	// helpers ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	private static PanDnVPanel datasets(PanSourcesFrame frame) {
		return onEdt(() -> (PanDnVPanel)frame.getSubpanel(PanSourcesFrame.Subpanel.DATASETS));
	}

	/** Waits for the dataset of the file to be listed. */
	private static NcDataset waitForDataset(PanDnVPanel dp, Path file) {
		// A dataset is matched by its long name being exactly the file's path string; after the
		// wait it is looked up again on the event thread to return it.
		String path = file.toString();
		waitFor(() -> Arrays.stream(dp.getDatasets()).anyMatch(d -> d.getLongName().equals(path)), path + " listed");
		return onEdt(() -> Arrays.stream(dp.getDatasets()).filter(d -> d.getLongName().equals(path)).findFirst().get());
	}

	/** The names of the rows shown under the dataset. */
	private static List<String> children(TreeTable table, NcDataset ncd) {
		// Rows after the dataset's row are collected while their depth is greater, so only shown
		// descendants count and the walk stops at the next dataset; a collapsed dataset gives an
		// empty list.
		TreeTableModel m = table.getTreeTableModel();
		List<String> names = new ArrayList<>();
		int row = m.getRowOf(ncd);
		for (int r = row + 1; r < m.getRowCount() && m.getDepthAt(r) > m.getDepthAt(row); r++) {
			names.add(((NcDataNode)m.getNodeAt(r)).getName());
		}
		return names;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
