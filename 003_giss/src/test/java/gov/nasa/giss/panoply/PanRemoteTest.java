package gov.nasa.giss.panoply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import gov.nasa.giss.Panoply;
import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcCatalogNode;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.sources.PanSourcesPanel;
import gov.nasa.giss.ui.treetable.TreeTable;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ucar.httpservices.HTTPCachingProvider;

/**
 * Remote data against the stand-in server of stubs/thredds: a dataset
 * opened by its URL, a protected one asking for a login, and a THREDDS catalog.
 */
public class PanRemoteTest {

	private static StandIn server_;

	@BeforeAll
	static void startServer() throws Exception {
		server_ = StandIn.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server_.stop();
	}

	/**
	 * File > Open Remote Dataset with the URL of a file on the server lists its
	 * variables as for a local file, and a map plot of one draws its values (the stand-in's sst
	 * is the latitude of each cell).
	 */
	@Test
	public void remoteDatasetByUrlListsVariablesAndPlots() {
		PanSourcesFrame sframe = ViewerGui.start();
		PanDnVPanel dnv = datasetsPanel(sframe);

		ViewerGui.clickMenu(sframe, "file-menu", "open-remote");
		answerInput("Open Remote Dataset", server_.url("data/sst.nc"));

		NcDataset ncd = waitForDataset(dnv, server_.url("data/sst.nc"));
		assertEquals("sst.nc", ncd.getName());
		ViewerGui.variable(ncd, "lat");
		ViewerGui.variable(ncd, "lon");
		NcVariable sst = ViewerGui.variable(ncd, "sst");
		TreeTable table = ViewerGui.find(dnv, TreeTable.class, t -> true);
		ViewerGui.onEdt(() -> dnv.setSelectedNode(sst));
		ViewerGui.waitFor(() -> rowNames(table).contains("sst") && dnv.getSelectedVariable() == sst,
				"sst listed and selected in the Datasets tab");
		// Plot > Create Plot, a map: each cell has the colour of its value
		PanPlotFrame pf = ViewerGui.createPlot(sst, "LON_LAT");
		try {
			PanLonLatPlot plot = (PanLonLatPlot) pf.getPlot();
			PanPlotMeta pmeta = pf.getMeta();
			BufferedImage img = ViewerGui.paint(pf.getPlotHolder());
			Point loc = ViewerGui.onEdt(() -> plot.getLocation());
			Rectangle area = ViewerGui.onEdt(() -> new Rectangle((Rectangle) pmeta.getLayout().getParam("bounds.plot")));
			// cells of the open Pacific, away from coasts, grid lines and labels
			int south = 0, north = 0;
			for (double lat : new double[] {-55, -25, 15, 35}) {
				Point p = pixelFor(plot, area, -145, lat);
				int rgb = commonestColor(img, p.x + loc.x, p.y + loc.y);
				int expected = ViewerGui.onEdt(() -> pmeta.getScaleMeta().rgbaForValue(lat));
				for (int shift = 0; shift <= 16; shift += 8) {
					assertEquals((expected >> shift) & 0xFF, (rgb >> shift) & 0xFF, 6,
						String.format("colour at latitude %s: expected #%06X, was #%06X", lat, expected & 0xFFFFFF, rgb & 0xFFFFFF));
				}
				if (lat == -55) south = rgb;
				if (lat == 35) north = rgb;
			}
			assertNotEquals(south & 0xFFFFFF, north & 0xFFFFFF, "south and north alike");
		} finally {
			ViewerGui.close(pf);
		}

		ViewerGui.onEdt(() -> dnv.removeNode(ncd));
	}

	/** The commonest colour of the 7 by 7 pixels around a pixel. */
	private static int commonestColor(BufferedImage img, int x, int y) {
		Map<Integer, Integer> counts = new HashMap<>();
		for (int dy = -3; dy <= 3; dy++)
			for (int dx = -3; dx <= 3; dx++)
				counts.merge(img.getRGB(x + dx, y + dy), 1, Integer::sum);
		return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
	}

	/** The pixel (plot coordinates) of the map nearest to a longitude and latitude. */
	private static Point pixelFor(PanLonLatPlot plot, Rectangle area, double lon, double lat) {
		return ViewerGui.onEdt(() -> {
			// along the middle row to the longitude, then down that column to the latitude
			int bestX = -1, bestY = -1;
			double bestD = Double.MAX_VALUE;
			int ym = area.y + area.height / 2;
			for (int x = area.x; x < area.x + area.width; x++) {
				PointLL ll = plot.transformXY2LL(x, ym);
				if (ll != null && Math.abs(ll.getLon() - lon) < bestD) {
					bestD = Math.abs(ll.getLon() - lon);
					bestX = x;
				}
			}
			bestD = Double.MAX_VALUE;
			for (int y = area.y; y < area.y + area.height; y++) {
				PointLL ll = plot.transformXY2LL(bestX, y);
				if (ll != null && Math.abs(ll.getLat() - lat) < bestD) {
					bestD = Math.abs(ll.getLat() - lat);
					bestY = y;
				}
			}
			assertTrue(bestD < 1.0, "no pixel near " + lon + "," + lat);
			return new Point(bestX, bestY);
		});
	}

	/**
	 * A dataset in the protected folder asks for a name and password; wrong ones are
	 * refused with the server's answer and asked again, cancel stops without opening, and the
	 * right ones open it.
	 */
	@Test
	public void protectedDatasetAsksForLogin() {
		PanSourcesFrame sframe = ViewerGui.start();
		PanDnVPanel dnv = datasetsPanel(sframe);
		String url = server_.url("protected/secret.nc");

		Panoply.openArguments(url);
		Window login = loginDialog();
		assertEquals(" ", labelText(login, "login-note"), "no refusal yet");
		assertTrue(labelText(login, "login-message").contains("Stand-in protected data"), "the server's realm");
		answerLogin(login, "viewer", "wrong", "login-ok");

		Window again = ViewerGui.window(w -> "login-dialog".equals(w.getName()) && w != login);
		String note = labelText(again, "login-note");
		assertTrue(note.contains("refused") && note.contains("Unauthorized"), "refusal shown: " + note);
		assertEquals("viewer", ViewerGui.onEdt(() -> field(again, "login-user").getText()), "name kept");
		answerLogin(again, null, null, "login-cancel");

		ViewerGui.waitFor(() -> !again.isShowing(), "the login dialog to close");
		ViewerGui.onEdt(() -> { }); // the cancelled open has ended
		assertNull(dataset(dnv, url), "nothing opened after cancel");
		assertFalse(ViewerGui.onEdt(() -> anyDialogShowing()), "no message after cancel");

		Panoply.openArguments(url);
		Window third = loginDialog();
		assertEquals(" ", labelText(third, "login-note"), "a new open asks afresh");
		answerLogin(third, "viewer", "secret", "login-ok");
		NcDataset ncd = waitForDataset(dnv, url);
		ViewerGui.variable(ncd, "temp");
		ViewerGui.onEdt(() -> dnv.removeNode(ncd));
	}

	/**
	 * File > Open Remote Catalog shows the catalog's folders and datasets in the Catalogs
	 * tab; open-catalog-data opens the chosen dataset into the Datasets tab; a URL that isn't a
	 * catalog is refused with a message.
	 */
	@Test
	public void catalogShowsFoldersAndOpensDatasets() {
		PanSourcesFrame sframe = ViewerGui.start();
		PanDnVPanel dnv = datasetsPanel(sframe);
		PanSourcesPanel cats = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS));
		TreeTable table = ViewerGui.find(cats, TreeTable.class, t -> true);
		int before = catalogs(table).size();

		ViewerGui.clickMenu(sframe, "file-menu", "open-remote-catalog");
		answerInput("Open Remote Catalog", server_.url("catalog.xml"));
		ViewerGui.waitFor(() -> catalogs(table).size() == before + 1, "the catalog in the Catalogs tab");
		ViewerGui.waitFor(() -> sframe.getVisibleSubpanel() == cats, "the Catalogs tab shown");
		NcCatalog cat = catalogs(table).get(before);
		ViewerGui.waitFor(() -> rowNames(table).containsAll(List.of("Stand-in catalog", "Surface temperature",
				"Model output", "More data")), "the catalog's top level listed");
		assertEquals("Folder", typeOf(table, "Model output"));
		assertEquals("Dataset", typeOf(table, "Surface temperature"));

		// open the folder, choose a dataset in it and open it
		NcCatalogNode model = child(cat, "Model output");
		NcCatalogNode precip = child(model, "Precipitation");
		ViewerGui.onEdt(() -> table.setSelectedNode(precip));
		ViewerGui.waitFor(() -> rowNames(table).contains("Protected temperature"), "the folder's datasets listed");
		AbstractButton open = ViewerGui.find(sframe, AbstractButton.class, b -> "open-catalog-data".equals(b.getName()));
		ViewerGui.waitFor(() -> open.isEnabled(), "open-catalog-data enabled for a dataset");
		ViewerGui.click(open);
		NcDataset ncd = waitForDataset(dnv, server_.url("data/precip.nc"));
		ViewerGui.variable(ncd, "precip");
		ViewerGui.waitFor(() -> sframe.getVisibleSubpanel() == dnv, "the Datasets tab shown");
		ViewerGui.onEdt(() -> dnv.removeNode(ncd));

		// a referenced catalog is a folder too
		NcCatalogNode more = child(cat, "More data");
		assertNotNull(child(more, "Precipitation again").getDataURI());

		// a netCDF file is no catalog
		ViewerGui.clickMenu(sframe, "file-menu", "open-remote-catalog");
		answerInput("Open Remote Catalog", server_.url("data/sst.nc"));
		String message = ViewerGui.answerMessage();
		assertTrue(message.contains("is not a THREDDS catalog"), message);
		assertEquals(before + 1, catalogs(table).size(), "nothing added");

		ViewerGui.onEdt(() -> cats.removeNode(cat));
	}

	/**
	 * Opening a catalog reads none of the catalogs it references; a referenced
	 * one is read when its folder is opened.
	 */
	@Test
	public void referencedCatalogReadWhenItsFolderOpens() {
		PanSourcesFrame sframe = ViewerGui.start();
		PanSourcesPanel cats = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS));
		TreeTable table = ViewerGui.find(cats, TreeTable.class, t -> true);
		int before = catalogs(table).size();
		long reads = server_.requests("/more/catalog.xml");

		Panoply.openArguments(server_.url("catalog.xml"));
		ViewerGui.waitFor(() -> catalogs(table).size() == before + 1, "the catalog in the Catalogs tab");
		NcCatalog cat = catalogs(table).get(before);
		ViewerGui.waitFor(() -> rowNames(table).contains("More data"), "the catalog's top level listed");
		assertEquals(reads, server_.requests("/more/catalog.xml"), "the referenced catalog read before its folder opens");

		NcCatalogNode more = child(cat, "More data");
		ViewerGui.onEdt(() -> table.getTreeTableModel().setExpanded(more, true));
		ViewerGui.waitFor(() -> rowNames(table).contains("Precipitation again"), "the referenced catalog listed");
		assertEquals(reads + 1, server_.requests("/more/catalog.xml"), "the referenced catalog read once");
		ViewerGui.onEdt(() -> cats.removeNode(cat));
	}

	/**
	 * Open Remote Catalog on a catalog in the protected folder asks for the
	 * login, then opens the catalog and lists its datasets.
	 */
	@Test
	public void protectedCatalogAsksForLogin() {
		PanSourcesFrame sframe = ViewerGui.start();
		PanSourcesPanel cats = ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.CATALOGS));
		TreeTable table = ViewerGui.find(cats, TreeTable.class, t -> true);
		int before = catalogs(table).size();
		HTTPCachingProvider.clearCache(); // asked afresh, whatever login another test gave

		ViewerGui.clickMenu(sframe, "file-menu", "open-remote-catalog");
		answerInput("Open Remote Catalog", server_.url("protected/catalog.xml"));
		answerLogin(loginDialog(), "viewer", "secret", "login-ok");
		ViewerGui.waitFor(() -> catalogs(table).size() == before + 1, "the protected catalog in the Catalogs tab");
		ViewerGui.waitFor(() -> rowNames(table).containsAll(List.of("Protected catalog", "Protected temperature")),
				"the protected catalog's datasets listed");
		ViewerGui.onEdt(() -> cats.removeNode(catalogs(table).get(before)));
		HTTPCachingProvider.clearCache();
	}

	// helpers ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	static PanDnVPanel datasetsPanel(PanSourcesFrame sframe) {
		return (PanDnVPanel) ViewerGui.onEdt(() -> sframe.getSubpanel(PanSourcesFrame.Subpanel.DATASETS));
	}

	/** Types the text into the input dialog with the title and presses OK. */
	static void answerInput(String title, String text) {
		Window w = ViewerGui.window(x -> x instanceof JDialog && title.equals(((JDialog) x).getTitle()));
		JTextField field = ViewerGui.find((Container) w, JTextField.class, f -> f.isShowing());
		JButton ok = ViewerGui.find((Container) w, JButton.class, b -> "OK".equals(b.getText()));
		ViewerGui.onEdt(() -> field.setText(text));
		ViewerGui.click(ok);
		ViewerGui.waitFor(() -> !w.isShowing(), "the input dialog to close");
	}

	private static Window loginDialog() {
		return ViewerGui.window(w -> "login-dialog".equals(w.getName()));
	}

	private static void answerLogin(Window login, String user, String password, String button) {
		ViewerGui.onEdt(() -> {
			if (user != null) field(login, "login-user").setText(user);
			if (password != null) field(login, "login-password").setText(password);
		});
		ViewerGui.click(ViewerGui.find((Container) login, JButton.class, b -> button.equals(b.getName())));
	}

	private static JTextField field(Window w, String name) {
		return ViewerGui.find((Container) w, JTextField.class, f -> name.equals(f.getName()));
	}

	private static String labelText(Window w, String name) {
		JLabel l = ViewerGui.find((Container) w, JLabel.class, x -> name.equals(x.getName()));
		return ViewerGui.onEdt(() -> l.getText());
	}

	private static boolean anyDialogShowing() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) return true;
		return false;
	}

	/** The dataset of the Datasets tab opened from the location, or null. */
	private static NcDataset dataset(PanDnVPanel dnv, String location) {
		return ViewerGui.onEdt(() -> {
			for (NcDataset ncd : dnv.getDatasets())
				if (location.equals(ncd.getLongName())) return ncd;
			return null;
		});
	}

	static NcDataset waitForDataset(PanDnVPanel dnv, String location) {
		ViewerGui.waitFor(() -> dataset(dnv, location) != null, "dataset " + location);
		return dataset(dnv, location);
	}

	/** The catalogs the Catalogs tab's table shows, in their order. */
	static List<NcCatalog> catalogs(TreeTable table) {
		return ViewerGui.onEdt(() -> {
			List<NcCatalog> list = new ArrayList<>();
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.getTreeTableModel().getNodeAt(row) instanceof NcCatalog)
					list.add((NcCatalog) table.getTreeTableModel().getNodeAt(row));
			return list;
		});
	}

	/** The names of the nodes the table's rows show. */
	static List<String> rowNames(TreeTable table) {
		return ViewerGui.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int row = 0; row < table.getRowCount(); row++)
				names.add(((TreeTableNode) table.getTreeTableModel().getNodeAt(row)).getName());
			return names;
		});
	}

	/** The second column of the row whose node has the name. */
	private static Object typeOf(TreeTable table, String name) {
		int row = rowNames(table).indexOf(name);
		return ViewerGui.onEdt(() -> table.getTreeTableModel().getValueAt(row, 1));
	}

	private static NcCatalogNode child(NcCatalogNode parent, String name) {
		return ViewerGui.onEdt(() -> {
			for (int i = 0; i < parent.getChildCount(); i++)
				if (name.equals(parent.getChildAt(i).getName())) return parent.getChildAt(i);
			fail("no " + name + " in " + parent.getName());
			return null;
		});
	}

	/**
	 * The stand-in server of stubs/thredds, started through its script on a free port of
	 * 127.0.0.1 and stopped by its pid file.
	 */
	static final class StandIn {
		private final int port_;
		private final File tmp_;
		private final File scripts_;

		private StandIn(int port, File tmp, File scripts) {
			port_ = port;
			tmp_ = tmp;
			scripts_ = scripts;
		}

		static StandIn start() throws Exception {
			File scripts = null;
			for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
				File s = new File(d, "stubs/thredds");
				if (new File(s, "start.sh").isFile()) {
					scripts = s;
					break;
				}
			}
			assertNotNull(scripts, "stubs/thredds/start.sh above " + System.getProperty("user.dir"));
			int port;
			try (ServerSocket ss = new ServerSocket(0)) {
				port = ss.getLocalPort();
			}
			Process p = new ProcessBuilder("sh", new File(scripts, "start.sh").getPath(), String.valueOf(port))
				.redirectErrorStream(true).start();
			List<String> out = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; ) out.add(line);
			}
			assertEquals(0, p.waitFor(), "start.sh: " + out);
			File tmp = new File(out.get(out.size() - 1).trim());
			assertTrue(new File(tmp, "nginx.pid").isFile(), "nginx started: " + out);
			return new StandIn(port, tmp, scripts);
		}

		String url(String path) {
			return "http://127.0.0.1:" + port_ + "/" + path;
		}

		/** How many times the server was asked for the path, by its access log. */
		long requests(String path) {
			try {
				return Files.readAllLines(new File(tmp_, "access.log").toPath()).stream()
					.filter(line -> line.contains("\"GET " + path + " ")).count();
			} catch (IOException exc) {
				throw new UncheckedIOException(exc);
			}
		}

		void stop() throws Exception {
			new ProcessBuilder("sh", new File(scripts_, "stop.sh").getPath(), tmp_.getPath()).inheritIO().start().waitFor();
		}
	}
}
