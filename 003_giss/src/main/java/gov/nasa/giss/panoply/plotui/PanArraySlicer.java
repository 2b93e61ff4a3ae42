package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.ui.NcDimensionListModel;
import gov.nasa.giss.panoply.ui.PanCheckBox;
import gov.nasa.giss.panoply.ui.PanIntSpinner;
import gov.nasa.giss.panoply.ui.PanLabel;
import gov.nasa.giss.panoply.ui.PanPanel;
import gov.nasa.giss.panoply.ui.PanStringComboBox;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A composite Swing widget that lets the user select an index along one
 * dimension of an array. A spinner is always shown; if the dimension has
 * formatted values, a combo box of those values is shown as well, otherwise
 * a label with the current value. A "bullet" label marks a linked companion.
 */

public class PanArraySlicer extends PanPanel
{
	private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	private final Object lock_ = new Object();
	/**
	 * Dimensions of this length or more get a plain value label instead of a combo box, so no menu
	 * ever lists 3200 or more entries.
	 */
	private static final int MENU_LIMIT = 3200;

	private NcDimension ncdim_;
	private int length_;
	private boolean averaging_;
	
	private PanArraySlicer companion_;

	private PanStringComboBox comboBox_;
	private PanIntSpinner spinner_;
	private PanLabel vLabel_;
	private PanCheckBox averageCB_;	
	private PanLabel linkedBullet_;

	private final EventListenerList listenerList_ = new EventListenerList();

	
	public PanArraySlicer(NcDimension ncdim)
	{
		this(ncdim, false);
	}

	public PanArraySlicer(NcDimension ncdim, boolean averaging)
	{
		Objects.requireNonNull(ncdim, "NcDimension cannot be null.");
		ncdim_ = ncdim;
		averaging_ = averaging;
		// The length is read once. The spinner range and the " of N = " label stay fixed for the
		// life of the widget.
		length_ = ncdim.getLength();
		createLayout();
		attachListeners();
	}

	// -----------------------------------------------------
	// Initialize GUI on startup
	// -----------------------------------------------------

	/** Create GUI components */
	private void createLayout()
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// if long name includes e.g. "lev (hPa)", truncate the units.

		String lname = ncdim_.getLongName();
		if (lname.contains(" ("))
		{
			// Keeps only the text before the first " (", so "lev (hPa)" becomes "lev".
			lname = lname.substring(0, lname.indexOf(" ("));
		}

		PanLabel nameLabel = PanLabel.createSmall(lname + ": ");
		// The spinner is one-based (1..length_), while every index passed in or out is zero-based.
		// A spinner value of 5 is index 4.
		spinner_ = PanIntSpinner.createSmall(1, 1, length_, 1);
		PanLabel countLabel = PanLabel.createSmall(" of " + length_ + " = ");
		PanLabel unitsLabel = null;
		linkedBullet_ = PanLabel.createSmall(" \u2022");
		
		// averaging over a length-one array makes no sense, so it is
		// switched off for such dimensions.
		
		if (length_ < 2) averaging_ = false;
		 
		// averaging_ has to be settled before this test, because the Avg checkbox is only created
		// in this branch. A dimension without formatting, or one too long for a menu, never gets a
		// checkbox.
		if ( length_ < MENU_LIMIT && ncdim_.hasFormatting() )
		{
			String unitsStr = getUnitsString();
			
			comboBox_ = PanStringComboBox.createSmall(new NcDimensionListModel(ncdim_));
			comboBox_.setSelectedIndex(0);
		    
		    // no units label for empty or dimensionless units
			
			unitsLabel 	= !unitsStr.equals("") && !unitsStr.equals("1") ? 
				PanLabel.createSmall(" " + getUnitsString()) : null;
				
			averageCB_ = averaging_ ? PanCheckBox.createSmall("Avg") : null;
		}
		else
		{
			// Starts at index 0 to match the spinner's initial value of 1.
			vLabel_ = PanLabel.createSmall(stringValueAt(0));
		}

		add(nameLabel);
		add(spinner_);
		add(countLabel);
		if (comboBox_ != null) add(comboBox_);
		if (unitsLabel != null) add(unitsLabel);
		if (vLabel_ != null) add(vLabel_);

		if (averageCB_ != null)
		{
			add(PanLabel.createSmall(" \u2014 ")); // emdash with space on each side
			add(averageCB_);
		}

		add(linkedBullet_);
		add(Box.createHorizontalGlue());

		GuiUtils.setSizeSmall(this);
		
		// A long dimension name may shrink to 50 px, so it cannot force the row wider than its
		// container.
		if (nameLabel.getPreferredSize().width > 50)
		{
			nameLabel.setMinimumSize( 
				new Dimension(50, nameLabel.getPreferredSize().height));
		}
		
		// The spinner and the " of N = " label never shrink below their preferred size.
		spinner_.setMinimumSize(spinner_.getPreferredSize());
		countLabel.setMinimumSize(countLabel.getPreferredSize());
		if (comboBox_ != null && comboBox_.getPreferredSize().width > 50)
		{
			comboBox_.setMinimumSize( 
				new Dimension(50, comboBox_.getPreferredSize().height));
		}
		if (unitsLabel != null && comboBox_ != null &&
			unitsLabel.getPreferredSize().width > 20)
		{
			unitsLabel.setMinimumSize( 
				new Dimension(20, unitsLabel.getPreferredSize().height));
		}

		// The bullet keeps its place in the layout but stays hidden until setCompanion links a
		// companion.
		linkedBullet_.setVisible(false);
	}

	private final void attachListeners()
	{
		// on change of spinner value, update other components
		spinner_.addChangeListener(e -> 
		{
			int ival = spinner_.getIntValue();
			if (comboBox_ != null) { comboBox_.setSelectedIndex(ival - 1); }
			if (vLabel_ != null) { vLabel_.setText(stringValueAt(ival - 1)); }
			// The companion receives the same zero-based index. Its own spinner listener then
			// passes it on to its own companion, if it has one.
			if (companion_ != null) { companion_.setSelectedIndex(ival - 1); }
			// Listeners are notified on every spinner change, including changes driven by the
			// combo box or by a linked slicer.
			fireAction();
			validate();
			repaint();
		});

		// on selection in combobox, update other components
		if (comboBox_ != null)
		{
			comboBox_.addItemListener(e ->
			{
				// A selection change also fires DESELECTED for the old item. Acting only on
				// SELECTED handles each change once.
				if (e.getStateChange() != ItemEvent.SELECTED) return;
				int index = comboBox_.getSelectedIndex();
				spinner_.setValue(index + 1);
				if (companion_ != null)
				{
					companion_.setSelectedIndex(index);
				}
			});
		}

		if (averaging_ && averageCB_ != null) // averaging requested and the Avg checkbox exists
		{
			// An averaging slicer starts in Average mode, with spinner and combo box disabled
			// until the box is cleared.
			averageCB_.setSelected(true);
			spinner_.setEnabled(false);
			if (comboBox_ != null) comboBox_.setEnabled(false);
			
			averageCB_.addItemListener(e ->
			{
				boolean b = e.getStateChange() == ItemEvent.SELECTED;
				spinner_.setEnabled(!b);
				if (comboBox_ != null) comboBox_.setEnabled(!b);
				// Listeners are notified because getSelectedIndex switches between -1 and the
				// spinner index.
				fireAction();
			});
		}
	}

	/* 
	 * Convenience methods which extract the long name and units string
	 * from the dimension.
	 */

	public String getLongName()
	{
		return ncdim_.getLongName();
	}

	public final String getUnitsString()
	{
		String unitsStr = ncdim_.getUnitsString();
		if (unitsStr == null) return "";
		return unitsStr;
	}

	/** 
	 * Get the length of the array selected over.
	 */
	public int getLength()
	{
		return length_;
	}

	/**
	 * Is the selector an Average slicer selector?
	 */
	public boolean isAveraging()
	{
		return averaging_;
	}

	private String stringValueAt(int index)
	{
		if (ncdim_.hasFormatting())
		{
			return ncdim_.hasBounds() ? ncdim_.formattedBoundsAt(index) : 
			    ncdim_.formattedValueAt(index);
		}
		else
		{
			return Integer.toString(index + 1);
		}
	}
	
	/**
	 * Get current selected index. If using averaging slicer, this may return -1.
	 */
	public int getSelectedIndex()
	{
		// -1 means "average over the whole dimension". Callers must check for it before using the
		// value as an index.
		if (averageCB_ != null && averageCB_.isSelected()) { return -1; }
		
		else
		{
			if (comboBox_ != null) comboBox_.getSelectedIndex();
			// The spinner value is the selection; the result is zero-based.
			return spinner_.getIntValue() - 1;
		}
	}
	
	/**
	 * Set current selected index. In the case of an averaging slicer, this
	 * can also be -1 (Average).
	 * 
	 * @param index The index to select
	 */
	public void setSelectedIndex(int index)
	{
		// -1 is accepted only for an averaging slicer. Otherwise it falls through to the range
		// check and throws.
		if (averageCB_ != null && index == -1)
		{
			averageCB_.setSelected(true);
		}
		else
		{
			if (index < 0 || index >= length_) throw new ArrayIndexOutOfBoundsException();
			// Clearing Avg re-enables the spinner and combo box through the checkbox listener
			// before the new value is set.
			if ( averageCB_ != null ) averageCB_.setSelected(false);
			spinner_.setValue(index + 1);
		}
	}

	/** 
	 * Get current selected item. If using averaging slicer and "Average" is
	 * selected, returns this string: "Average of all indices in dimension",
	 * otherwise returns the string value at the spinner's current index
	 * (the formatted value if the dimension has formatting, else the
	 * one-based index).
	 */
	public Object getSelectedItem()
	{
		if (averageCB_ != null && averageCB_.isSelected())
		{
			return "Average of all indices in dimension";
		}
		else
		{
			if (comboBox_ != null) comboBox_.getSelectedItem();
			int index = spinner_.getIntValue() - 1;
			return stringValueAt(index);
		}
	}
	
	/*
	 * Methods for handling companion linked slicers (also called "bullet linking").
	 */

	public PanArraySlicer getCompanion()
	{
		return companion_;
	}

	/** Link this slicer to a companion which follows its selection; null
	 * removes the link. Throws if the companion does not have the same length. */
	public void setCompanion(PanArraySlicer companion)
	{
		if (companion == null)
		{
			companion_ = null;
			linkedBullet_.setVisible(false);
			repaint();
			return;
		}

		// The match also requires the same averaging setting, not only the same length.
		if (!isSameLength(companion))
		{
			throw new RuntimeException("Cannot link to companion slicer with different size.");
		}

		companion_ = companion;
		linkedBullet_.setVisible(true);
		repaint();
	}

	/* Two slicers match if they have the same length and the same
	 * averaging setting.
	 */
	public boolean isSameLength(PanArraySlicer other)
	{
		// other must not be null. setCompanion returns early on null before calling this.
		return ( getLength() == other.getLength() && isAveraging() == other.isAveraging() );
	}
	
	/*
	 * Methods for handling ActionListeners
	 */

	public ActionListener[] getActionListeners() 
	{
		synchronized (lock_) 
		{ 
			return listenerList_.getListeners(ActionListener.class); 
		}
	}

	public void addActionListener(ActionListener l)
	{
		synchronized (lock_){ listenerList_.add(ActionListener.class, l); }
	}

	public void removeActionListener(ActionListener l)
	{
		synchronized (lock_){ listenerList_.remove(ActionListener.class, l); }
	}

	public void fireAction()
	{
		// One event object, with id 0 and a null command, is shared by all listeners.
		ActionEvent e = new ActionEvent(this, 0, null);
		synchronized(lock_)
		{
			// Listeners run while lock_ is held, so an add or remove on another thread waits until
			// dispatch ends.
			ActionListener[]listeners = listenerList_.getListeners(ActionListener.class);
			for ( int i = 0; i < listeners.length; ++i )
			{
				listeners[i].actionPerformed(e);
			}
		}
	}

}
