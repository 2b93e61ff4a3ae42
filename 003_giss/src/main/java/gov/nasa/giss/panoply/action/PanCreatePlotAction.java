package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.action.dialog.PanCreatePlotDialog;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanCreatePlotOption;
import gov.nasa.giss.panoply.util.PanPlotSize;
import gov.nasa.giss.panoply.util.PanPlotType;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.cursor.CursorUtils;

import java.awt.event.ActionEvent;
import java.lang.invoke.MethodHandles;
import java.util.Map;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a plot of the variable selected in the Sources window: asks in a dialog for the kind of
 * plot (among those the variable's dimensions allow) and its options, then opens a plot window.
 */
public class PanCreatePlotAction extends AbstractAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PanSourcesFrame parent_;

	public PanCreatePlotAction(PanSourcesFrame parent) {
		super(PanProperties.SOURCES_PROPS.getString("create-plot"));
		parent_ = parent;
		// The Sources window enables it while a plottable variable is selected.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object node = parent_.getSelectedNode();
		if (!(node instanceof NcVariable)) return;
		NcVariable ncvar = (NcVariable) node;

		PanPlotType[] types = PanPlotType.getAllowedTypes(ncvar);
		if (types.length == 0) {
			GuiUtils.showSlowMessage(parent_, "Create Plot", "Variable " + ncvar.getName() + " cannot be plotted.");
			return;
		}

		PanCreatePlotDialog dialog = new PanCreatePlotDialog(parent_, ncvar, types);
		dialog.setVisible(true);
		if (!dialog.isSuccessful()) return;

		createPlot(ncvar, dialog.getOptions());
	}

	/**
	 * Opens a plot window of the variable with the dialog's options: PLOT_TYPE, PLOT_SIZE (if
	 * any) and, for the general 2D and line kinds, the axes AXIS_INFO_1 and AXIS_INFO_2 as
	 * dimension positions. A plot that can't be made is reported to the user.
	 */
	private void createPlot(NcVariable ncvar, Map<PanCreatePlotOption, Object> options) {
		PanPlotType type = (PanPlotType) options.get(PanCreatePlotOption.PLOT_TYPE);
		CursorUtils.setWaitCursor(parent_);
		try {
			Integer ax1 = (Integer) options.get(PanCreatePlotOption.AXIS_INFO_1);
			Integer ax2 = (Integer) options.get(PanCreatePlotOption.AXIS_INFO_2);
			NcArray nca = (ax1 == null) ? type.createArray(ncvar)
				: type.createArray(ncvar, (ax2 == null) ? new int[] {ax1} : new int[] {ax1, ax2});
			PanPlotMeta pmeta = new PanPlotMeta(type, nca);
			PanPlotSize size = (PanPlotSize) options.get(PanCreatePlotOption.PLOT_SIZE);
			if (size != null) pmeta.setInt("size.factor", size.getSizeFactor());
			new PanPlotFrame(pmeta);
		} catch (Exception exc) {
			LOGGER.warn("Could not plot {}: {}", ncvar.getName(), exc.toString());
			if (LOGGER.isTraceEnabled()) exc.printStackTrace();
			GuiUtils.showSlowMessage(parent_, "Plot Error",
				"Could not create a plot of " + ncvar.getName() + ": " + exc.getMessage());
		} finally {
			CursorUtils.setDefaultCursor(parent_);
		}
	}
}
