package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.io.PanImageUtils;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.util.PanProperties;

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

	/** The extensions that PanImageUtils saves by. */
	private static final FileNameExtensionFilter FILTER = new FileNameExtensionFilter(
		"PNG, JPEG, GIF, TIFF, PDF or PostScript", "png", "jpg", "jpeg", "gif", "tif", "tiff", "pdf", "ps");

	private final PanPlotFrame parent_;
	private File lastFile_;

	public PanSaveImageAction(PanPlotFrame parent) {
		super(PanProperties.MENU_PROPS.getString("save-image"));
		parent_ = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Save Image As");
		chooser.setFileFilter(FILTER);
		// The first save is named after the frame's title, as a PNG.
		chooser.setSelectedFile(lastFile_ != null ? lastFile_ : new File(parent_.getTitle().replaceAll("\\s", "_") + ".png"));
		if (chooser.showSaveDialog(parent_) != JFileChooser.APPROVE_OPTION) return;

		// A name without one of the extensions is saved as PNG.
		File file = chooser.getSelectedFile();
		if (!FILTER.accept(file)) file = new File(file.getPath() + ".png");
		lastFile_ = file;

		// With the frame as listener, PanImageUtils tells every format's failure, once, with its cause.
		PanImageUtils.saveImage(file, parent_.getPrintable(), parent_);
		parent_.toFront();
	}
}
