package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ucar.nc2.NetcdfFile;

/**
 * Writes the CDL header (dimensions, variables and attributes, no data) of the dataset
 * selected in the Sources window, or of the selected variable's dataset, to a file chosen in
 * a save dialog. The header is that of the file as written, not as enhanced on reading.
 */
public class PanExportCdlAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final PanSourcesFrame parent_;

	public PanExportCdlAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("export-cdl"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanDnVPanel dp = (PanDnVPanel)parent_.getSubpanel(PanSourcesFrame.Subpanel.DATASETS);
		NcDataset ncd = dp.getSelectedDataset();
		NetcdfFile referenced = ncd.getNjDataset().getReferencedFile();
		NetcdfFile ncf = (referenced==null) ? ncd.getNjDataset() : referenced;
		PanFileUtils.exportText(parent_, "Export CDL", "cdl", ncd.getName().replaceFirst("\\.[^.]*$", ""),
			"CDL file", pw -> ncf.writeCDL(pw, false));
	}
}
