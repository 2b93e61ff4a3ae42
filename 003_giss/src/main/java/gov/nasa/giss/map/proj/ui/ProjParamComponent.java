/*
 * Base of the components that show and edit one extra parameter of a projection. Subclasses keep
 * the parameter in step with their widgets and call fireValueChanged after each change, which
 * tells the component's "value" property change listeners.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjExtraParameter;

import javax.swing.JPanel;

/**
 * A user-interface component to set a projection parameter.
 *
 */
public abstract class ProjParamComponent
extends JPanel
{

private static final long serialVersionUID = 181L;


public ProjParamComponent(ProjExtraParameter parameter)

   {setToolTipText(parameter.getDescription());}


/** Set the widgets and the parameter back to the parameter's default. */
public abstract void reset();


public abstract String getStringValue();


public abstract Object getValue();


/** Set the value from its text form; throws IllegalArgumentException for a bad value. */
public abstract void setValue(String sval);


protected void fireValueChanged()

   {firePropertyChange("value", null, getValue());}


}
