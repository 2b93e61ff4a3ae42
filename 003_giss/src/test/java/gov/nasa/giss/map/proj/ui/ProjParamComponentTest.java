package gov.nasa.giss.map.proj.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.proj.ProjBooleanParameter;
import gov.nasa.giss.map.proj.ProjIntegerParameter;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The parameter widgets write their parameter, tell the parameter's and their own listeners, and
 * refuse values the parameter doesn't allow. Swing's lightweight components need no display.
 */
class ProjParamComponentTest
{
	@Test
	void integerComponentEditsItsParameterAndRefusesValuesOutOfRange()
	{
		ProjIntegerParameter param = new ProjIntegerParameter("Number of lobes", "Lobes", "", 3, 1, 6);
		List<Object> paramEvents = new ArrayList<>();
		param.addParameterListener(e -> paramEvents.add(e.getSource()));
		ProjIntegerComponent comp = new ProjIntegerComponent(param);
		List<Object> values = new ArrayList<>();
		comp.addPropertyChangeListener("value", e -> values.add(e.getNewValue()));

		// A change in the spinner, as the user makes it, reaches the parameter.
		IntSpinner spinner = (IntSpinner) comp.getComponent(1);
		spinner.setValue(4);
		assertEquals(4, param.getValue());
		assertEquals(List.of(param), paramEvents);
		assertEquals(List.of(4), values);

		comp.setValue("6");
		assertEquals(6, param.getValue());
		assertEquals("6", comp.getStringValue());
		assertEquals(6, spinner.getIntValue());

		// Out of range and not a number: refused, and the parameter keeps its value.
		assertThrows(IllegalArgumentException.class, () -> comp.setValue("7"));
		assertThrows(IllegalArgumentException.class, () -> comp.setValue("five"));
		assertEquals(6, param.getValue());
		assertEquals(6, comp.getValue());
		assertEquals(6, spinner.getIntValue());

		comp.reset();
		assertEquals(3, param.getValue());
		assertEquals(3, spinner.getIntValue());
		assertEquals(3, paramEvents.size());
	}


	@Test
	void booleanComponentEditsItsParameter()
	{
		ProjBooleanParameter param = new ProjBooleanParameter("Show one hemisphere", "Hemisphere", false);
		List<Object> paramEvents = new ArrayList<>();
		param.addParameterListener(e -> paramEvents.add(e.getSource()));
		ProjBooleanComponent comp = new ProjBooleanComponent(param);
		List<Object> values = new ArrayList<>();
		comp.addPropertyChangeListener("value", e -> values.add(e.getNewValue()));

		// A click on the box, as the user makes it, reaches the parameter.
		JCheckBox box = (JCheckBox) comp.getComponent(0);
		box.doClick();
		assertTrue(param.isSelected());
		assertEquals(List.of(param), paramEvents);
		assertEquals(List.of(true), values);

		comp.setValue("false");
		assertFalse(param.isSelected());
		assertEquals("false", comp.getStringValue());
		assertFalse(box.isSelected());

		comp.setSelected(true);
		comp.reset();
		assertFalse(param.isSelected());
		assertFalse(box.isSelected());
		assertThrows(NullPointerException.class, () -> comp.setValue(null));
	}
}
