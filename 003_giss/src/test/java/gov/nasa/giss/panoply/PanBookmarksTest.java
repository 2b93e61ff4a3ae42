package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.Panoply;
import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcTestFiles;
import gov.nasa.giss.panoply.bookmarks.PanBookmark;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkFolder;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkNode;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkType;
import gov.nasa.giss.panoply.bookmarks.PanHistoryFolder;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.sources.PanSourcesPanel;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bookmarks and history, against the stand-in server of stubs/thredds.
 * What is stored is read back by a new start of the viewer in another JVM with the same user's
 * folder.
 */
public class PanBookmarksTest {

	private static PanRemoteTest.StandIn server_;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		server_ = PanRemoteTest.StandIn.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server_.stop();
	}

	/**
	 * Bookmarks for a local dataset whose path holds a space, a folder, a remote dataset
	 * (put in the folder) and a catalog; the Bookmarks menu and tab list them, choosing one opens
	 * it again, and a new start after saving has them (but not one whose file is gone).
	 */
	@Test
	public void bookmarksListedOpenedAndReadBack() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		PanDnVPanel dnv = PanRemoteTest.datasetsPanel(sframe);
		PanSourcesPanel cats = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS));
		TreeTable ctable = ViewerGui.find(cats, TreeTable.class, t -> true);
		PanSourcesPanel bpanel = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS));
		PanBookmarkList list = PanBookmarkList.getSharedInstance();
		int before = ViewerGui.onEdt(() -> list.getChildCount());

		// a local dataset in a folder whose name holds a space
		Path spaced = Files.createDirectories(dir.resolve("my data"));
		Path local = NcTestFiles.gridLonLat(spaced);
		NcDataset lncd = ViewerGui.open(local.toFile());
		selectAndAddBookmark(sframe, dnv, lncd, PanSourcesFrame.Subpanel.DATASETS);
		PanBookmark lbm = (PanBookmark) waitForChild(list, before);
		assertEquals(local.toFile().toURI(), lbm.getObject());
		assertTrue(lbm.getName().endsWith("my data/grid_lonlat.nc"), "name with its space: " + lbm.getName());

		// a folder, left selected in the Bookmarks tab: the next bookmark goes into it
		ViewerGui.clickMenu(sframe, "bookmarks-menu", "add-bookmark-folder");
		PanRemoteTest.answerInput("New Bookmark Folder", "Project");
		PanBookmarkFolder folder = (PanBookmarkFolder) waitForChild(list, before + 1);
		assertEquals("Project", folder.getName());
		ViewerGui.waitFor(() -> bpanel.getSelectedNode() == folder, "the new folder selected");

		// a remote dataset
		String rurl = server_.url("data/sst.nc");
		Panoply.openArguments(rurl);
		NcDataset rncd = PanRemoteTest.waitForDataset(dnv, rurl);
		selectAndAddBookmark(sframe, dnv, rncd, PanSourcesFrame.Subpanel.DATASETS);
		PanBookmark rbm = (PanBookmark) waitForChild(folder, 0);
		assertEquals(new URI(rurl), rbm.getObject());

		// the catalog, at the top again (a bookmark, not a folder, is now selected)
		String curl = server_.url("catalog.xml");
		Panoply.openArguments(curl);
		NcCatalog cat = waitForCatalog(ctable, curl);
		ViewerGui.onEdt(() -> ctable.setSelectedNode(cat));
		selectAndAddBookmark(sframe, null, null, PanSourcesFrame.Subpanel.CATALOGS);
		PanBookmark cbm = (PanBookmark) waitForChild(list, before + 2);
		assertEquals("Stand-in catalog", cbm.getName());

		// the Bookmarks menu lists them, the remote one in the folder's submenu
		PanMenuBar mbar = (PanMenuBar) ViewerGui.onEdt(() -> sframe.getJMenuBar());
		JMenu bmenu = ViewerGui.onEdt(() -> mbar.getMenuByName("bookmarks-menu"));
		ViewerGui.onEdt(() -> {
			bmenu.setSelected(true);
			bmenu.setSelected(false);
		});
		JMenuItem litem = ViewerGui.onEdt(() -> mbar.getItemByName("bookmarks-menu", "bookmark:" + lbm.getName()));
		assertNotNull(litem, "local bookmark in the menu");
		JMenu fmenu = (JMenu) ViewerGui.onEdt(() -> mbar.getItemByName("bookmarks-menu", "folder:Project"));
		assertNotNull(fmenu, "folder submenu");
		assertEquals("bookmark:" + rbm.getName(), ViewerGui.onEdt(() -> fmenu.getItem(0).getName()));
		assertNotNull(ViewerGui.onEdt(() -> mbar.getItemByName("bookmarks-menu", "bookmark:Stand-in catalog")));

		// the Bookmarks tab lists them
		TreeTable btable = ViewerGui.find(bpanel, TreeTable.class, t -> true);
		ViewerGui.onEdt(() -> btable.setSelectedNode(rbm));
		ViewerGui.waitFor(() -> PanRemoteTest.rowNames(btable).containsAll(List.of(lbm.getName(), "Project",
				rbm.getName(), "Stand-in catalog")), "the bookmarks in the tab");

		// choosing the local bookmark in the menu opens the dataset again
		ViewerGui.onEdt(() -> dnv.removeNode(lncd));
		ViewerGui.click(litem);
		NcDataset again = PanRemoteTest.waitForDataset(dnv, local.toString());
		ViewerGui.variable(again, "temp");
		// a double click on the catalog's bookmark in the tab opens the catalog again
		ViewerGui.onEdt(() -> cats.removeNode(cat));
		ViewerGui.onEdt(() -> sframe.showSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS));
		ViewerGui.waitFor(() -> btable.isShowing(), "the Bookmarks tab");
		ViewerGui.onEdt(() -> btable.setSelectedNode(cbm));
		ViewerGui.onEdt(() -> {
			Rectangle r = btable.getCellRect(btable.getSelectedRow(), 0, true);
			btable.dispatchEvent(new MouseEvent(btable, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
		});
		waitForCatalog(ctable, curl);

		// saved (as quit does) and read back by a new start; a bookmark whose file is gone by
		// then is left out
		Path gone = NcTestFiles.gridLonLat(Files.createDirectories(dir.resolve("gone")));
		PanBookmark gbm = new PanBookmark(PanBookmarkType.LOCAL_DATASET, gone.toFile(), null);
		ViewerGui.onEdt(() -> list.add(gbm));
		list.save();
		Files.delete(gone);
		List<String> next = newStart();
		assertFalse(next.stream().anyMatch(s -> s.startsWith("B|") && s.contains(gone.toString())), "the gone file left out: " + next);
		String l = "B|1|PanBookmark|" + lbm.getName() + "|" + local.toFile().toURI();
		assertTrue(next.contains(l), l + " in " + next);
		assertTrue(next.contains("B|1|PanBookmarkFolder|Project|Project"), "folder in " + next);
		assertTrue(next.contains("B|2|PanBookmark|" + rbm.getName() + "|" + rurl), "remote in folder " + next);
		assertTrue(next.contains("B|1|PanBookmark|Stand-in catalog|" + curl), "catalog in " + next);
		assertEquals(next.indexOf("B|1|PanBookmarkFolder|Project|Project") + 1,
				next.indexOf("B|2|PanBookmark|" + rbm.getName() + "|" + rurl), "remote right under the folder");

		for (NcDataset ncd : ViewerGui.onEdt(() -> dnv.getDatasets())) ViewerGui.onEdt(() -> dnv.removeNode(ncd));
		ViewerGui.onEdt(() -> cats.clear());
		ViewerGui.onEdt(() -> {
			bpanel.removeNode(lbm);
			bpanel.removeNode(folder);
			bpanel.removeNode(cbm);
			bpanel.removeNode(gbm);
		});
	}

	/**
	 * Each dataset and catalog opened is recorded at the top of today's folder of the
	 * history (once: opened again, it moves up); after saving, a new start reads the days back
	 * and drops those past the age limit.
	 */
	@Test
	public void historyRecordedPerDayAndAgeLimited() throws Exception {
		PanSourcesFrame sframe = ViewerGui.start();
		PanDnVPanel dnv = PanRemoteTest.datasetsPanel(sframe);
		PanSourcesPanel cats = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS));
		PanHistoryList history = PanHistoryList.getSharedInstance();

		Path local = NcTestFiles.gridLonLat(dir);
		String rurl = server_.url("data/precip.nc");
		String curl = server_.url("catalog.xml");
		ViewerGui.open(local.toFile());
		Panoply.openArguments(rurl);
		PanRemoteTest.waitForDataset(dnv, rurl);
		Panoply.openArguments(curl);
		ViewerGui.waitFor(() -> topOfToday(history, 0).equals(curl), "the catalog at the top of today's history");
		assertEquals(rurl, topOfToday(history, 1));
		assertEquals(local.toFile().toURI().toString(), topOfToday(history, 2));

		// opened again, the local dataset moves to the top, once
		for (NcDataset ncd : ViewerGui.onEdt(() -> dnv.getDatasets())) ViewerGui.onEdt(() -> dnv.removeNode(ncd));
		ViewerGui.start(local.toString());
		ViewerGui.waitFor(() -> topOfToday(history, 0).equals(local.toFile().toURI().toString()), "the local dataset on top again");
		PanHistoryFolder today = ViewerGui.onEdt(() -> history.getTodayFolder());
		assertSame(today, ViewerGui.onEdt(() -> history.getChildAt(0)));
		assertEquals("Earlier Today", today.getName());
		int count = ViewerGui.onEdt(() -> {
			int n = 0;
			for (TreeTableNode b : today.getChildren())
				if (((PanBookmark) b).getObject().toString().equals(local.toFile().toURI().toString())) n++;
			return n;
		});
		assertEquals(1, count, "recorded once");

		// the Bookmarks tab shows today's history
		PanSourcesPanel bpanel = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS));
		TreeTable btable = ViewerGui.find(bpanel, TreeTable.class, t -> true);
		ViewerGui.onEdt(() -> btable.setSelectedNode(today.getChildAt(0)));
		ViewerGui.waitFor(() -> PanRemoteTest.rowNames(btable).contains("Earlier Today"), "today's folder in the tab");

		// a folder added while a day of the history is selected goes to the bookmarks
		ViewerGui.onEdt(() -> btable.setSelectedNode(today));
		ViewerGui.clickMenu(sframe, "bookmarks-menu", "add-bookmark-folder");
		PanRemoteTest.answerInput("New Bookmark Folder", "Elsewhere");
		PanBookmarkList list = PanBookmarkList.getSharedInstance();
		PanBookmarkNode added = waitForChild(list, ViewerGui.onEdt(() -> list.getChildCount()) - 1);
		assertEquals("Elsewhere", added.getName());
		ViewerGui.onEdt(() -> list.remove(added));

		// earlier days, as earlier runs leave them: one within the age limit, one past it
		LocalDate now = LocalDate.now();
		String recent = now.minusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE);
		String old = now.minusDays(400).format(DateTimeFormatter.BASIC_ISO_DATE);
		PanHistoryFolder r = new PanHistoryFolder(history, recent);
		PanHistoryFolder o = new PanHistoryFolder(history, old);
		PanBookmark rb = new PanBookmark("remote", server_.url("data/sst.nc"), null);
		PanBookmark ob = new PanBookmark("catalog", curl, null);
		ViewerGui.onEdt(() -> {
			r.add(rb);
			o.add(ob);
			history.add(1, r);
			history.add(o);
		});
		history.save();
		List<String> next = newStart();

		List<String> days = new ArrayList<>();
		for (String line : next)
			if (line.startsWith("H|1|")) days.add(line);
		String recentName = now.minusDays(3).format(DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy"));
		assertEquals(List.of("H|1|PanHistoryFolder|Earlier Today|" + now.format(DateTimeFormatter.BASIC_ISO_DATE),
				"H|1|PanHistoryFolder|" + recentName + "|" + recent), days, "days read back, the old one dropped");
		int t = next.indexOf(days.get(0));
		assertTrue(next.get(t + 1).startsWith("H|2|PanBookmark|") && next.get(t + 1).endsWith("|" + local.toFile().toURI()),
				"today's newest first: " + next);
		assertTrue(next.contains("H|2|PanBookmark|/data/precip.nc|" + rurl), "remote in today's: " + next);
		assertFalse(next.stream().anyMatch(s -> s.contains(old)), "nothing of the old day");

		ViewerGui.onEdt(() -> {
			history.remove(o);
			history.remove(r);
		});
		for (NcDataset ncd : ViewerGui.onEdt(() -> dnv.getDatasets())) ViewerGui.onEdt(() -> dnv.removeNode(ncd));
		ViewerGui.onEdt(() -> cats.clear());
	}

	// helpers ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/** Shows the tab, selects the dataset there (the catalog tab keeps its selection) and adds a bookmark. */
	private static void selectAndAddBookmark(PanSourcesFrame sframe, PanDnVPanel dnv, NcDataset ncd,
			PanSourcesFrame.Subpanel tab) {
		ViewerGui.onEdt(() -> sframe.showSubpanel(tab));
		ViewerGui.waitFor(() -> sframe.getVisibleSubpanel() == sframe.getSubpanel(tab), "the tab " + tab);
		if (ncd != null) ViewerGui.onEdt(() -> dnv.setSelectedNode(ncd));
		ViewerGui.onEdt(() -> sframe.refresh());
		JMenuItem item = ViewerGui.onEdt(() -> ((PanMenuBar) sframe.getJMenuBar()).getItemByName("bookmarks-menu", "add-bookmark"));
		ViewerGui.waitFor(() -> item.isEnabled(), "add-bookmark enabled");
		ViewerGui.click(item);
	}

	private static NcCatalog waitForCatalog(TreeTable ctable, String url) {
		ViewerGui.waitFor(() -> {
			List<NcCatalog> list = PanRemoteTest.catalogs(ctable);
			return !list.isEmpty() && list.get(list.size() - 1).getURI().toString().equals(url);
		}, "the catalog " + url);
		List<NcCatalog> list = PanRemoteTest.catalogs(ctable);
		return list.get(list.size() - 1);
	}

	private static PanBookmarkNode waitForChild(PanBookmarkFolder folder, int index) {
		ViewerGui.waitFor(() -> folder.getChildCount() > index, "bookmark " + index + " in " + folder.getName());
		return (PanBookmarkNode) ViewerGui.onEdt(() -> folder.getChildAt(index));
	}

	private static String topOfToday(PanHistoryList history, int i) {
		return ViewerGui.onEdt(() -> {
			if (history.getChildCount() == 0) return "";
			PanHistoryFolder f = (PanHistoryFolder) history.getChildAt(0);
			if (!f.isTodayFolder() || f.getChildCount() <= i) return "";
			return ((PanBookmark) f.getChildAt(i)).getObject().toString();
		});
	}

	/**
	 * Starts the viewer anew in another JVM with the same user's folder and returns what its
	 * bookmark and history lists hold (see {@link #main(String[])}).
	 */
	private static List<String> newStart() throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process p = new ProcessBuilder(java, "-Djava.awt.headless=false",
				"-Duser.home=" + ViewerGui.home().getPath(),
				"-cp", System.getProperty("java.class.path"), PanBookmarksTest.class.getName())
			.redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) lines.add(line);
		}
		assertEquals(0, p.waitFor(), "the new start: " + lines);
		return lines;
	}

	/**
	 * A new start of the viewer for {@link #newStart()}: starts it, then prints each node of the
	 * bookmark (B) and history (H) lists as kind|depth|class|name|object (a day's object is its
	 * date), and ends.
	 */
	public static void main(String[] args) throws Exception {
		Panoply.main(new String[0]);
		EventQueue.invokeAndWait(() -> {
			print("B", PanBookmarkList.getSharedInstance(), 1);
			print("H", PanHistoryList.getSharedInstance(), 1);
		});
		System.out.flush();
		System.exit(0);
	}

	private static void print(String kind, PanBookmarkFolder folder, int depth) {
		for (TreeTableNode n : folder.getChildren()) {
			Object object = (n instanceof PanHistoryFolder) ? ((PanHistoryFolder) n).getDateString() : n.getObject();
			System.out.println(kind + "|" + depth + "|" + n.getClass().getSimpleName() + "|" + n.getName() + "|" + object);
			if (n instanceof PanBookmarkFolder) print(kind, (PanBookmarkFolder) n, depth + 1);
		}
	}
}
