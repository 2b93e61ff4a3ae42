package gov.nasa.giss.panoply.io;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.authentication.PanAuthenticationManager;
import gov.nasa.giss.panoply.bookmarks.PanHistoryList;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanFrame;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opening datasets and catalogs, and the file dialogs used to choose what to open and where
 * to save.
 * <p>
 * A dataset is opened through the authentication manager, which asks for a name and password
 * when a server wants them. An opened dataset is added to the Sources window and recorded in
 * the history; a dataset
 * that cannot be opened (e.g. a file that isn't netCDF or another format the library reads)
 * is refused with a message.
 */
public final class PanFileUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** The folder the last file dialog was left in, where the next one starts. */
	private static File lastDir_;

	private PanFileUtils() {}

	// Opening ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * Opens a local dataset given by a file: URI and adds it to the Sources window.
	 *
	 * @param parent the window over which an error message is shown (null for the Sources window)
	 */
	public static void openLocalDataset(PanFrame parent, URI uri) {
		open(parent, new File(uri).getPath());
	}

	/**
	 * Opens a dataset given by a URI (a file: URI, or the URL of a remote dataset) and adds it
	 * to the Sources window.
	 */
	public static void openDataset(URI uri) {
		if("file".equals(uri.getScheme()))
			openLocalDataset(null, uri);
		else
			open(null, uri.toString());
	}

	private static void open(PanFrame parent, String location) {
		NcDataset ncd;
		try {
			ncd = PanAuthenticationManager.openWithLogin(() -> new NcDataset(location));
			// the user cancelled the login
			if(ncd==null) return;
		} catch(IOException exc) {
			LOGGER.debug("Could not open {}: {}", location, exc.toString());
			showError(parent, "Open Dataset",
				"Could not open \u201C" + location + "\u201D as a dataset.\n" + exc.getMessage());
			return;
		}
		try {
			PanSourcesFrame.getSharedInstance().addDataset(ncd);
		} catch(IOException exc) {
			showError(parent, "Open Dataset", "Could not list \u201C" + location + "\u201D.\n" + exc.getMessage());
			return;
		}
		PanHistoryList.getSharedInstance().addBookmark(ncd);
	}

	/**
	 * Opens the catalog at the URI in the Sources window's Catalogs tab; a URL that isn't a
	 * catalog is refused with a message.
	 */
	public static void openRemoteCatalog(PanFrame parent, URI uri) {
		try {
			NcCatalog cat = PanAuthenticationManager.openWithLogin(() -> new NcCatalog(uri));
			// the user cancelled the login
			if(cat==null) return;
			PanSourcesFrame.getSharedInstance().addCatalog(cat);
		} catch(IOException | IllegalArgumentException exc) {
			LOGGER.debug("Could not open catalog {}: {}", uri, exc.toString());
			showError(parent, "Open Remote Catalog", exc.getMessage());
		}
	}

	private static void showError(Component parent, String title, String message) {
		Component owner = (parent!=null) ? parent : PanSourcesFrame.getSharedInstance();
		JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
	}

	// Dialogs ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/** Shows the dialog to choose local dataset files, and opens each file chosen. */
	public static void showOpenDialog(PanFrame parent) {
		JFileChooser fc = new JFileChooser(lastDir_);
		fc.setDialogTitle("Open Dataset");
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(fc.showOpenDialog(parent)!=JFileChooser.APPROVE_OPTION) return;
		lastDir_ = fc.getCurrentDirectory();
		File[] files = fc.getSelectedFiles();
		if(files.length==0 && fc.getSelectedFile()!=null)
			files = new File[] { fc.getSelectedFile() };
		for(File f : files)
			openLocalDataset(parent, f.toURI());
	}

	/** Asks for the URL of a remote dataset, and opens it. */
	public static void showOpenRemoteDialog(PanFrame parent) {
		URI uri = askForURI(parent, "Open Remote Dataset", "URL of the remote dataset:");
		if(uri!=null) openDataset(uri);
	}

	/** Asks for the URL of a remote catalog, and opens it. */
	public static void showOpenRemoteCatalogDialog(PanFrame parent) {
		URI uri = askForURI(parent, "Open Remote Catalog", "URL of the THREDDS catalog:");
		if(uri!=null) openRemoteCatalog(parent, uri);
	}

	private static URI askForURI(PanFrame parent, String title, String prompt) {
		String s = (String)JOptionPane.showInputDialog(parent, prompt, title,
			JOptionPane.QUESTION_MESSAGE, null, null, "");
		if(s==null || s.trim().isEmpty()) return null;
		try {
			return new URI(s.trim());
		} catch(URISyntaxException exc) {
			showError(parent, title, "\u201C" + s.trim() + "\u201D is not a URL.\n" + exc.getMessage());
			return null;
		}
	}

	/**
	 * Shows a save dialog for one type of file, proposing fnameRoot.extension in the folder
	 * last used. The extension is added to a chosen name that lacks it, and replacing an
	 * existing file must be confirmed.
	 *
	 * @param title the dialog's title
	 * @param extension the file type's extension, without the dot
	 * @param fnameRoot the proposed file name, without extension
	 * @param description the file type's name in the dialog's filter
	 * @return the file chosen, or null if the dialog was cancelled
	 */
	public static File showSingleTypeSaveFileChooser(Component parent, String title,
			String extension, String fnameRoot, String description) {
		JFileChooser fc = new JFileChooser(lastDir_);
		fc.setDialogTitle(title);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setFileFilter(new FileNameExtensionFilter(description, extension));
		fc.setSelectedFile(new File(fc.getCurrentDirectory(), fnameRoot + "." + extension));
		while(true) {
			if(fc.showSaveDialog(parent)!=JFileChooser.APPROVE_OPTION) return null;
			File f = fc.getSelectedFile();
			if(!f.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
				f = new File(f.getParentFile(), f.getName() + "." + extension);
			lastDir_ = f.getParentFile();
			if(!f.exists()) return f;
			int answer = JOptionPane.showConfirmDialog(parent,
				"\u201C" + f.getName() + "\u201D already exists. Replace it?", title,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(answer==JOptionPane.YES_OPTION) return f;
		}
	}

	/** Writes the text of an export. */
	public interface TextExport {
		void write(PrintWriter pw) throws IOException;
	}

	/**
	 * Asks for a file of one type in a save dialog titled "title as…" (see
	 * showSingleTypeSaveFileChooser) and writes the export's text to it in UTF-8; a failure is
	 * shown in a message.
	 */
	public static void exportText(Component parent, String title, String extension, String fnameRoot,
			String description, TextExport export) {
		File file = showSingleTypeSaveFileChooser(parent, title + " as\u2026", extension, fnameRoot, description);
		if(file==null) return;
		try(PrintWriter pw = new PrintWriter(file, StandardCharsets.UTF_8)) {
			export.write(pw);
		} catch(IOException exc) {
			LOGGER.debug("{} to {}: {}", title, file, exc.toString());
			showError(parent, title, "Could not write " + file + ".\n" + exc.getMessage());
		}
	}
}
