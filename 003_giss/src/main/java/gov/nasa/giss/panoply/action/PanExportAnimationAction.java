package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.action.dialog.PanExportAnimationDialog;
import gov.nasa.giss.panoply.action.task.PanExportAnimationTask;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.util.PanAnimationFormat;
import gov.nasa.giss.panoply.util.PanAnimationOption;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.AbstractAction;

/**
 * Exports an animation of a plot frame over one or two of its dimensions: an MP4 video or a
 * numbered sequence of still images. The export runs as a task of the frame, which cancels it
 * when it closes.
 */
public class PanExportAnimationAction extends AbstractAction {

	private final PanPlotFrame parent_;
	private PanExportAnimationTask task_;

	public PanExportAnimationAction(PanPlotFrame parent) {
		super(PanProperties.MENU_PROPS.getString("export-animation"));
		parent_ = parent;
	}

	/** The last export started, or null. */
	public PanExportAnimationTask getTask() { return task_; }

	@Override
	public void actionPerformed(ActionEvent e) {
		PanExportAnimationDialog dialog = new PanExportAnimationDialog(parent_);
		dialog.setVisible(true);
		if (!dialog.isSuccessful()) return;

		Hashtable<PanAnimationOption, Object> options = dialog.getOptions();
		PanAnimationFormat format = (PanAnimationFormat) options.get(PanAnimationOption.FORMAT);
		File file = PanFileUtils.showSingleTypeSaveFileChooser(parent_, "Export animation as…", format.getExtension(),
			parent_.getTitle().replaceAll("\\s", "_"), format.toString());
		if (file == null) return;

		parent_.setAnimationInProgress(true);
		task_ = new PanExportAnimationTask(file, parent_, dialog.getDimensions(), options);
		parent_.addTask(task_);
	}
}
