package gov.nasa.giss.panoply.ui;

import javax.swing.JComboBox;

/**
 * A combo box whose choices are the constants of an enum, in declaration order, shown by their
 * toString.
 */
public class PanEnumComboBox extends JComboBox<Object> {

	private PanEnumComboBox(Object[] items) {
		super(items);
	}

	public static PanEnumComboBox create(Class<? extends Enum<?>> enumClass) {
		PanEnumComboBox cb = new PanEnumComboBox(enumClass.getEnumConstants());
		PanGuiUtils.applyComboBoxUI(PanGuiSize.REGULAR, cb);
		return cb;
	}
}
