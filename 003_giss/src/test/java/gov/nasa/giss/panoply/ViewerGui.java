package gov.nasa.giss.panoply;

import gov.nasa.giss.Panoply;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.action.dialog.PanCreatePlotDialog;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Drives the viewer's windows from the tests; every wait ends after a timeout. */
public final class ViewerGui {

	private static File home_;

	private ViewerGui() {}

	/**
	 * Starts the viewer through its main class once per test JVM, with the user's folder in a
	 * fresh temporary folder; later calls open the arguments in the running viewer, as the start
	 * does with its command line.
	 */
	public static synchronized PanSourcesFrame start(String... args) {
		if (home_ == null) {
			try {
				home_ = Files.createTempDirectory("viewer-home").toFile();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("user.home", home_.getPath());
			Panoply.main(args);
		} else {
			for (String arg : args) {
				onEdt(() -> PanFileUtils.openLocalDataset(PanSourcesFrame.getSharedInstance(), new File(arg).toURI()));
			}
		}
		waitFor(() -> PanSourcesFrame.getSharedInstance().isShowing(), "the Sources window");
		return PanSourcesFrame.getSharedInstance();
	}

	public static File home() {
		return home_;
	}

	public static <T> T onEdt(Supplier<T> supplier) {
		if (SwingUtilities.isEventDispatchThread()) return supplier.get();
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	public static void onEdt(Runnable runnable) {
		onEdt(() -> {
			runnable.run();
			return null;
		});
	}

	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (!onEdt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static <T extends Component> T search(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = search((Container) c, type, test);
				if (found != null) return found;
			}
		}
		if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null) {
			return search(((JFrame) root).getJMenuBar(), type, test);
		}
		return null;
	}

	/** Waits for a component of the type under the root that passes the test. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			found.set(search(root, type, test));
			return found.get() != null;
		}, "a " + type.getSimpleName());
		return found.get();
	}

	/** Waits for a showing window, a dialog too, that passes the test. */
	public static Window window(Predicate<Window> test) {
		AtomicReference<Window> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && test.test(w)) found.set(w);
			}
			return found.get() != null;
		}, "a window");
		return found.get();
	}

	/** Clicks a menu item of the frame's menu bar, named as PanMenuBar names them. */
	public static void clickMenu(JFrame frame, String menuName, String itemName) {
		AbstractButton item = onEdt(() -> {
			JMenuBar mbar = frame.getJMenuBar();
			return ((PanMenuBar) mbar).getItemByName(menuName, itemName);
		});
		if (item == null) fail("no menu item " + menuName + " / " + itemName);
		click(item);
	}

	/** Clicks later on the event thread, as a modal dialog that the click opens blocks it. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Paints the component, at its size, into an image. */
	public static BufferedImage paint(Component c) {
		return onEdt(() -> {
			BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = img.createGraphics();
			c.paint(g2d);
			g2d.dispose();
			return img;
		});
	}

	public static void screenshot(Component c, File png) {
		try {
			ImageIO.write(paint(c), "png", png);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the file in the running viewer (starting it if needed) and returns its dataset. */
	public static NcDataset open(File file) {
		PanSourcesFrame sframe = start(file.getPath());
		PanDnVPanel panel = (PanDnVPanel) sframe.getSubpanel(PanSourcesFrame.Subpanel.DATASETS);
		AtomicReference<NcDataset> found = new AtomicReference<>();
		waitFor(() -> {
			for (NcDataset ncd : panel.getDatasets()) {
				if (ncd.getNjDataset().getLocation().equals(file.getPath())) found.set(ncd);
			}
			return found.get() != null;
		}, "the dataset of " + file);
		return found.get();
	}

	public static NcVariable variable(NcDataset ncd, String name) {
		Enumeration<TreeNode> e = ncd.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			TreeNode n = e.nextElement();
			if (n instanceof NcVariable && ((NcVariable) n).getName().equals(name)) return (NcVariable) n;
		}
		throw new AssertionError("no variable " + name);
	}

	/** Selects the variable in the Datasets tab of the Sources window, as a click does. */
	public static PanSourcesFrame select(NcVariable ncvar) {
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		onEdt(() -> {
			sframe.showSubpanel(PanSourcesFrame.Subpanel.DATASETS);
			((PanDnVPanel) sframe.getSubpanel(PanSourcesFrame.Subpanel.DATASETS)).setSelectedNode(ncvar);
		});
		waitFor(() -> sframe.getSelectedNode() == ncvar, "the selection of " + ncvar.getName());
		onEdt(() -> sframe.refresh());
		return sframe;
	}

	/** Selects the variable in the Sources window and clicks Plot ▸ Create Plot; returns its dialog. */
	public static PanCreatePlotDialog openCreatePlotDialog(NcVariable ncvar) {
		PanSourcesFrame sframe = select(ncvar);
		waitFor(() -> sframe.getActionHash().get("create-plot").isEnabled(), "create-plot enabled");
		clickMenu(sframe, "plot-menu", "create-plot");
		return (PanCreatePlotDialog) window(w -> w instanceof PanCreatePlotDialog);
	}

	/** Create Plot on the variable with the kind (a PanPlotType name) chosen in its dialog. */
	public static PanPlotFrame createPlot(NcVariable ncvar, String kind) {
		List<PanPlotFrame> before = Arrays.asList(onEdt(() -> PanGuiUtils.getPlotFrames()));
		PanCreatePlotDialog dialog = openCreatePlotDialog(ncvar);
		JRadioButton rb = find(dialog, JRadioButton.class, b -> kind.equals(b.getName()));
		onEdt(() -> rb.doClick());
		click(find(dialog, JButton.class, b -> "create".equals(b.getName())));
		PanPlotFrame pf = (PanPlotFrame) window(w -> w instanceof PanPlotFrame && !before.contains(w));
		waitFor(() -> pf.getPlotHolder().isShowing(), "the plot holder");
		return pf;
	}

	/** Closes the plot window through its File menu. */
	public static void close(PanPlotFrame pf) {
		clickMenu(pf, "file-menu", "close-window");
		waitFor(() -> !pf.isDisplayable(), "the plot window to close");
	}

	/** Waits for a file chooser's dialog and approves the file in it. */
	public static void chooseFile(File file) {
		Window w = window(d -> d instanceof JDialog && search((JDialog) d, JFileChooser.class, c -> true) != null);
		JFileChooser fc = search((JDialog) w, JFileChooser.class, c -> true);
		onEdt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		waitFor(() -> !w.isShowing(), "the file chooser to close");
	}

	/** Waits for a message dialog, returns its message and closes it with its first button. */
	public static String answerMessage() {
		Window w = window(d -> d instanceof JDialog && search((JDialog) d, JOptionPane.class, c -> true) != null);
		JOptionPane pane = search((JDialog) w, JOptionPane.class, c -> true);
		String message = onEdt(() -> String.valueOf(pane.getMessage()));
		click(find(pane, JButton.class, b -> true));
		waitFor(() -> !w.isShowing(), "the message to close");
		return message;
	}

	/** The pixel of the map's data area nearest to the longitude and latitude (within 2 degrees). */
	public static Point pixelFor(PanLonLatPlot plot, Rectangle area, double lon, double lat) {
		return onEdt(() -> {
			Point best = null;
			double bestD = Double.MAX_VALUE;
			for (int y = area.y; y < area.y + area.height; y++) {
				for (int x = area.x; x < area.x + area.width; x++) {
					PointLL ll = plot.transformXY2LL(x, y);
					if (ll == null) continue;
					double dlon = Math.abs(((ll.getLon() - lon) % 360 + 540) % 360 - 180);
					double d = dlon * dlon + (ll.getLat() - lat) * (ll.getLat() - lat);
					if (d < bestD) {
						bestD = d;
						best = new Point(x, y);
					}
				}
			}
			assertTrue(bestD < 4.0, "no pixel near " + lon + "," + lat);
			return best;
		});
	}
}
