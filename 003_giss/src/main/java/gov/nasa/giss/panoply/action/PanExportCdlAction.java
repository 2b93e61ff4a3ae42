package gov.nasa.giss.panoply.action;

import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.NetcdfFile;

/**
 * Writes the CDL header (dimensions, variables and attributes, no data) of the dataset
 * selected in the Sources window, or of the selected variable's dataset, to a file chosen in
 * a save dialog. The header is that of the file as written, not as enhanced on reading.
 */
public class PanExportCdlAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PanSourcesFrame parent_;

	public PanExportCdlAction(PanSourcesFrame f) {
		super(PanProperties.MENU_PROPS.getString("export-cdl"));
		parent_ = f;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanDnVPanel dp = (PanDnVPanel)parent_.getSubpanel(PanSourcesFrame.Subpanel.DATASETS);
		NcDataset ncd = dp.getSelectedDataset();
		if(ncd==null) return;

		String root = ncd.getName().replaceFirst("\\.[^.]*$", "");
		File file = PanFileUtils.showSingleTypeSaveFileChooser(parent_, "Export CDL as…", "cdl", root, "CDL file");
		if(file==null) return;

		NetcdfFile ncf = ncd.getNjDataset().getReferencedFile();
		if(ncf==null) ncf = ncd.getNjDataset();
		try(PrintWriter pw = new PrintWriter(file, StandardCharsets.UTF_8)) {
			ncf.writeCDL(pw, false);
		} catch(IOException exc) {
			LOGGER.debug("Export CDL to {}: {}", file, exc.toString());
			JOptionPane.showMessageDialog(parent_, "Could not write " + file + ".\n" + exc.getMessage(),
				"Export CDL", JOptionPane.ERROR_MESSAGE);
		}
	}
}
