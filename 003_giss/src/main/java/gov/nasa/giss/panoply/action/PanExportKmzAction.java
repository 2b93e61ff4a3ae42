/*
 * Asks for KMZ options and a file name, then hands the lon-lat plot and the options to
 * PanKmzUtils.save. The action is enabled only if the frame's plot is a PanLonLatPlot at the time
 * the action is made.
 */
package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.io.PanKmzUtils;
import gov.nasa.giss.panoply.plot.PanLonLatPlot;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.util.PanKmlOption;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Exports the map of a lon-lat plot frame as a KMZ file: the KML, the map image and, as chosen,
 * the colorbar.
 */
public class PanExportKmzAction extends AbstractAction {

	private final PanPlotFrame parent_;
	/**
	 * The check boxes are fields, so the choices from one export on this frame are still set the
	 * next time the dialog opens.
	 */
	private final JCheckBox colorbarCB_ = new JCheckBox("Include colorbar", true);
	private final JCheckBox borderCB_ = new JCheckBox("Draw map border", false);
	private final JCheckBox knockoutCB_ = new JCheckBox("Missing values transparent", true);

	public PanExportKmzAction(PanPlotFrame parent) {
		super(PanProperties.MENU_PROPS.getString("export-kmz"));
		parent_ = parent;
		setEnabled(parent.getPlot() instanceof PanLonLatPlot);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object[] message = { "KMZ options:", colorbarCB_, borderCB_, knockoutCB_ };
		int answer = JOptionPane.showConfirmDialog(parent_, message, "Export KMZ", JOptionPane.OK_CANCEL_OPTION);
		if (answer != JOptionPane.OK_OPTION) return;

		File file = PanFileUtils.showSingleTypeSaveFileChooser(parent_, "Export KMZ as…", "kmz",
			parent_.getTitle().replaceAll("\\s", "_"), "KMZ file");
		if (file == null) return;

		Hashtable<PanKmlOption, Object> options = new Hashtable<>();
		options.put(PanKmlOption.COLORBAR, colorbarCB_.isSelected());
		options.put(PanKmlOption.BORDER, borderCB_.isSelected());
		options.put(PanKmlOption.KNOCKOUT, knockoutCB_.isSelected());
		try {
			PanKmzUtils.save(file, (PanLonLatPlot) parent_.getPlot(), options);
		}
		catch (Exception exc) {
			GuiUtils.showSlowMessage(parent_, "Export Error", "Unable to export KMZ. " + exc.toString());
		}
		parent_.toFront();
	}
}
