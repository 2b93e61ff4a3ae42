package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.io.PanImageUtils;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves the plot of a plot frame as an image file: PNG, JPEG, GIF, TIFF, PDF or PostScript, as
 * the chosen file name's extension says.
 */
public class PanSaveImageAction extends AbstractAction {

	private static final String[] EXTENSIONS = {"png", "jpg", "gif", "tif", "pdf", "ps"};

	private final PanPlotFrame parent_;
	private File lastFile_;

	public PanSaveImageAction(PanPlotFrame parent) {
		super("Save Image As…");
		parent_ = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Save Image As");
		chooser.setAcceptAllFileFilterUsed(false);
		for (String ext : EXTENSIONS) {
			chooser.addChoosableFileFilter(new FileNameExtensionFilter(ext.toUpperCase() + " image", ext));
		}
		// The first save is named after the frame's title, as a PNG.
		chooser.setSelectedFile(lastFile_ != null ? lastFile_ : new File(parent_.getTitle().replaceAll("\\s", "_") + ".png"));
		if (chooser.showSaveDialog(parent_) != JFileChooser.APPROVE_OPTION) return;

		File file = chooser.getSelectedFile();
		// A name without a known extension takes the chosen filter's.
		String lcname = file.getName().toLowerCase();
		boolean known = false;
		for (String ext : EXTENSIONS) known |= lcname.endsWith("." + ext) || lcname.endsWith(".jpeg") || lcname.endsWith(".tiff");
		if (!known) {
			file = new File(file.getPath() + "." + ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0]);
		}
		lastFile_ = file;

		// Saved without a listener, so that every format's failure is told here, once.
		if (!PanImageUtils.saveImage(file, parent_.getPrintable(), null)) {
			GuiUtils.showSlowMessage(parent_, "Save Error", "Unable to save image to " + file.getPath());
		}
		parent_.toFront();
	}
}
