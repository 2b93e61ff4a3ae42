package gov.nasa.giss.panoply.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of strings taken from a model (for example, the coordinate values of a dimension).
 */
public class PanStringComboBox extends JComboBox<String> {

	private PanStringComboBox(ComboBoxModel<String> model) {
		super(model);
	}

	public static PanStringComboBox createSmall(ComboBoxModel<String> model) {
		PanStringComboBox cb = new PanStringComboBox(model);
		PanGuiUtils.applyComboBoxUI(PanGuiSize.SMALL, cb);
		return cb;
	}
}
