/*
 * Shows an integer projection parameter as a labelled spinner bounded by the parameter's minimum
 * and maximum, with an optional units label. Spinner changes are committed and passed to
 * handleParam, which copies the value into the parameter and fires a value change event only when
 * the value differs. The value getters read the parameter, so they return the last value handled,
 * not any edit still in progress in the spinner.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjIntegerParameter;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * A user-interface component to set an integer parameter.
 *
 */
public class ProjIntegerComponent
extends ProjParamComponent
{

private static final long serialVersionUID = 181L;

private ProjIntegerParameter parameter_;

private IntSpinner spinner_;


public ProjIntegerComponent(ProjIntegerParameter parameter)

   {this(parameter, parameter.getDefault());}


public ProjIntegerComponent(ProjIntegerParameter parameter, int value)

   {this(parameter, value, false);}


public ProjIntegerComponent(ProjIntegerParameter parameter, int value,
      boolean padded)

   {super(parameter);
    parameter_ = parameter;
    createLayout(value, padded);
    attachListeners();
    }


private void createLayout(int value, boolean padded)

   {setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setOpaque(false);

    JLabel nLabel = new JLabel(parameter_.getLabel() + ": ");
    nLabel.setOpaque(false);
    add(nLabel);

    int min = parameter_.getMinimum();
    int max = parameter_.getMaximum();

    spinner_ = new IntSpinner(value, min, max, 1);
    add(spinner_);

    String punits = parameter_.getUnits();
    // The units label is added only for non-empty units, so a null or "" unit leaves no trailing
    // label.
    if (punits != null && punits.length() > 0)
      {
       JLabel uLabel = new JLabel(punits);
       uLabel.setOpaque(false);
       add(uLabel);
       }

    // Glue takes up the spare width, keeping the label and spinner packed to the left.
    if (padded)
      {add(Box.createHorizontalGlue());}
    }


private void attachListeners()

   {
    spinner_.addChangeListener
        (  e -> {
                 // A failed commit is ignored, so handleParam reads whatever value the spinner
                 // currently holds.
                 try  {spinner_.commitEdit();}
                 catch (Exception e1) {}
                 handleParam();
                 }
        );
    }                      

        
@Override
public void reset()

   {spinner_.setValue(parameter_.getDefault());
    // Fires only if the default differs from the stored value and the spinner's listener has not
    // already applied it.
    handleParam();
    }


@Override
public String getStringValue()

   {return getValue().toString();}


public int getIntegerValue()

   {return parameter_.getValue();}


public int getMinValue()

   {return parameter_.getMinimum();}


public int getMaxValue()

   {return parameter_.getMaximum();}


@Override
public Object getValue()

   {return parameter_.getValue();}


@Override
public void setValue(String sval)

   {Objects.requireNonNull(sval, "Value must not be null.");
    try
      {setValue(Integer.parseInt(sval));
       return;
       }
     catch (NumberFormatException exc)
       {}
     
    throw new IllegalArgumentException("Value is not an Integer: " + sval);
    }


public void setValue(int ival)

   {spinner_.setValue(ival);
    // Stores and fires even when the value is unchanged, unlike handleParam.
    parameter_.setValue(ival);
    spinner_.repaint();
    super.fireValueChanged();
    }


protected void handleParam()

   {int newval = spinner_.getIntValue();
    int oldval = parameter_.getValue();
    // The equality check stops repeated change notifications for the same value from firing
    // repeated events.
    if (newval == oldval) return;
           
    parameter_.setValue(newval);
    super.fireValueChanged();
    }


}
