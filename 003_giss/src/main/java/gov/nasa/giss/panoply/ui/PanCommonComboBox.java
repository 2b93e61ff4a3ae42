package gov.nasa.giss.panoply.ui;

import javax.swing.JComboBox;

/**
 * A combo box of any items, shown by their toString.
 */
public class PanCommonComboBox extends JComboBox<Object> {

	private PanCommonComboBox(Object[] items) {
		super(items);
	}

	/**
	 * @param name the component name, or null for none
	 * @param items the choices, in order
	 */
	public static PanCommonComboBox create(Object name, Object[] items) {
		PanCommonComboBox cb = new PanCommonComboBox(items);
		if (name != null) cb.setName(name.toString());
		PanGuiUtils.applyComboBoxUI(PanGuiSize.REGULAR, cb);
		return cb;
	}
}
