/*
 * Holds one setting in one of four slots, chosen by the constructor. Which slot is non-null
 * decides how the setters, getters and Swing transfers behave. A Value built from an Integer stays
 * numeric: string input is parsed and getStringVal formats the number.
 */
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class Value {
	private Object objectVal;
	private String stringVal;
	private Integer intVal;
	private Boolean boolVal;
	
	public Value(Object val) {
		objectVal = val;
		stringVal = null;
		intVal = null;
		boolVal = null;
	}
	
	public Value(String val) {
		objectVal = null;
		stringVal = val;
		intVal = null;
		boolVal = null;
	}
	
	public Value(Integer val) {
		objectVal = null;
		stringVal = null;
		intVal = val;
		boolVal = null;
	}
	
	public Value(Boolean val) {
		objectVal = null;
		stringVal = null;
		intVal = null;
		boolVal = val;
	}
	
	public void setVal(Object val) {
		objectVal = val;
	}

	/**
	 * An Integer-backed value parses the string, so "10" stores 10 and "abc" throws
	 * NumberFormatException; any other value replaces its string slot.
	 */
	public void setVal(String val) {
		if (intVal != null) {
			intVal = Integer.parseInt(val);
		} else {
			stringVal = val;
		}
	}

	/**
	 * A non-numeric Value keeps the integer as text, so 5 is stored as "5".
	 */
	public void setVal(Integer val) {
		if (intVal != null) {
			intVal = val;
		} else {
			stringVal = val.toString();
		}
	}

	public void setVal(Boolean val) {
		boolVal = val;
	}

	public Object getObjectVal() {
		return objectVal;
	}
	
	public String getStringVal() {
		if (intVal != null) {
			return intVal.toString();
		} else {
			return stringVal;
		}
	}
	
	/**
	 * A String-backed value is parsed again on every call.
	 */
	public Integer getIntVal() {
		if (intVal != null) {
			return intVal;
		} else {
			return Integer.parseInt(stringVal);
		}
	}
	
	public Boolean getBoolVal() {
		return boolVal;
	}

	
	/**
	 * Copies component state into the matching slot; for a text field, nothing changes when both
	 * the int and string slots are null.
	 */
	public void setValFrom(Component component) {
		if (component instanceof JCheckBox) {
			boolVal = ((JCheckBox)component).isSelected();
		} else if (component instanceof JTextField) {
			if (intVal != null) {
				intVal = Integer.parseInt(((JTextField)component).getText());
			} else if (stringVal != null) {
				stringVal = ((JTextField)component).getText();
			}
		} else if (component instanceof JComboBox) {
			objectVal = ((JComboBox)component).getSelectedItem();
		}
	}
	
	/**
	 * A check box needs boolVal to be set, because it is unboxed.
	 */
	public void putValInto(Component component) {
		if (component instanceof JCheckBox) {
			((JCheckBox)component).setSelected(boolVal.booleanValue());
		} else if (component instanceof JTextField) {
			if (intVal != null) {
				((JTextField)component).setText(intVal.toString());
			} else if (stringVal != null) {
				((JTextField)component).setText(stringVal);
			}
		} else if (component instanceof JComboBox) {
			((JComboBox)component).setSelectedItem(objectVal);
		}
	}
	
	/**
	 * Slots are checked in the order boolean, int, string, object; a Value with all four null
	 * prints "error".
	 */
	public String toString() {
		if (boolVal != null) {
			return boolVal.booleanValue() ? "true" : "false";
		} else if (intVal != null) {
			return intVal.toString();
		} else if (stringVal != null) {
			return stringVal;
		} else if (objectVal != null) {
			return objectVal.toString();
		} else {
			return "error";
		}
	}
}
