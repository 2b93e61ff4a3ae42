/*
 * Shows a boolean projection parameter as a check box and keeps the parameter and listeners in
 * step with it. Every state change of the box is copied into the parameter by handleParam, which
 * then fires a value change event. The setters also write the parameter and fire directly, so one
 * programmatic change can fire more than one event.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjBooleanParameter;

import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

/**
 * A user-interface component to set a boolean parameter.
 * 
 */
public class ProjBooleanComponent
extends ProjParamComponent
{

private static final long serialVersionUID = 181L;

private ProjBooleanParameter parameter_;

/**
 * Holds the component's state: the getters read the box, not the parameter.
 */
private JCheckBox cbox_;


public ProjBooleanComponent(ProjBooleanParameter parameter)

   {this(parameter, parameter.getDefault());}


public ProjBooleanComponent(ProjBooleanParameter parameter, boolean value)

   {this(parameter, value, false);}


public ProjBooleanComponent(ProjBooleanParameter parameter, boolean value,
      boolean padded)

   {super(parameter);
    parameter_ = parameter;
    createLayout(value, padded);
    attachListeners();
    }


private void createLayout(boolean value, boolean padded)

   {setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setOpaque(false);

    cbox_ = new JCheckBox(parameter_.getLabel(), value);
    cbox_.setOpaque(false);
    add(cbox_);

    if (padded)
      {add(Box.createHorizontalGlue());}
    }


private void attachListeners()

   {
    // Fires on user clicks and on setSelected calls that change the box's state.
    cbox_.addItemListener
        (  e -> handleParam()
        );
    }                      


@Override
public void reset()

   {setSelected(parameter_.getDefault());
    // Fires again after setSelected has already fired, so listeners see reset even when the value
    // stays the same.
    handleParam();
    }


@Override
public String getStringValue()

   {return Boolean.toString(isSelected());}


@Override
public Object getValue()

   {return isSelected();}


public boolean isEnabled(boolean enabled)

   {return cbox_.isEnabled();}


@Override
public void setEnabled(boolean enabled)

   {super.setEnabled(enabled);
    cbox_.setEnabled(enabled);}


public boolean isSelected()

   {return cbox_.isSelected();}


public void setSelected(boolean selected)

   {cbox_.setSelected(selected);
    // When the box's state changes, the item listener has already updated the parameter and fired;
    // these lines repeat that, and they are the only update when the state is unchanged.
    parameter_.setSelected(selected);
    super.fireValueChanged();
    }


@Override
public void setValue(String sval)

   {Objects.requireNonNull(sval, "Value must not be null.");
    try
      {if (!sval.equalsIgnoreCase("true") && !sval.equalsIgnoreCase("false"))
         {throw new IllegalArgumentException();}
       setSelected(Boolean.valueOf(sval));
       return;
       }
     catch (Exception exc)
       {}
     
    throw new IllegalArgumentException("Value is not a Boolean: " + sval);
    }


protected void handleParam()

   {parameter_.setSelected(cbox_.isSelected());
    super.fireValueChanged();
    }


}
