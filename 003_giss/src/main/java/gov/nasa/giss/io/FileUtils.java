package gov.nasa.giss.io;

import gov.nasa.giss.util.PlatformUtils;

import java.awt.Desktop;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File names, dropped files, and handing URLs to the desktop's browser and mail program.
 */
public final class FileUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private FileUtils() {}

	/**
	 * The file's name without its last extension: "plot.v2.png" gives "plot.v2", "README" gives
	 * "README".
	 */
	public static String extractFnameRoot(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * The files carried by a drag-and-drop transfer: a Java file list, or (as file managers on
	 * Linux send them) a text list of file: URIs, one per line. Null if it carries no files.
	 */
	@SuppressWarnings("unchecked")
	public static List<File> getTransferredFileList(Transferable t) {
		try {
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return new ArrayList<File>((List<File>) t.getTransferData(DataFlavor.javaFileListFlavor));
			}
			DataFlavor uriFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
			if (t.isDataFlavorSupported(uriFlavor)) {
				String data = (String) t.getTransferData(uriFlavor);
				List<File> files = new ArrayList<File>();
				for (String line : data.split("\r?\n")) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					try {
						URI uri = new URI(line);
						if ("file".equals(uri.getScheme())) files.add(new File(uri));
					} catch (URISyntaxException | IllegalArgumentException exc) {
						LOGGER.debug("Skipping dropped item {}", line);
					}
				}
				return files.isEmpty() ? null : files;
			}
		} catch (Exception exc) {
			LOGGER.warn("Could not read dropped files: {}", exc.toString());
		}
		return null;
	}

	/** Open the URL in the user's web browser. */
	public static void openBrowserURL(String url) throws IOException, URISyntaxException {
		URI uri = new URI(url);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(uri);
		} else {
			openWithSystem(url);
		}
	}

	/** Open a mailto: URL in the user's mail program. */
	public static void openMailtoURL(String url) throws IOException, URISyntaxException {
		URI uri = new URI(url);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
			Desktop.getDesktop().mail(uri);
		} else {
			openWithSystem(url);
		}
	}

	/** Where java.awt.Desktop can't, the platform's own opener (xdg-open on Linux). */
	private static void openWithSystem(String url) throws IOException {
		String[] cmd;
		if (PlatformUtils.isMacintosh()) cmd = new String[] {"open", url};
		else if (PlatformUtils.isWindows()) cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
		else cmd = new String[] {"xdg-open", url};
		new ProcessBuilder(cmd).inheritIO().start();
	}
}
