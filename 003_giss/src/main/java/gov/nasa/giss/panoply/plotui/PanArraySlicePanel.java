package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.panoply.data.PanData;

import java.awt.Component;
import java.awt.FlowLayout;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The slicers of one array of a plot: one PanArraySlicer for each free dimension of the array
 * (the dimensions the plot does not span). Choosing an index on a slicer selects that slice of
 * the plot's data, so the plot redraws.
 */
public class PanArraySlicePanel extends JPanel
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PanArrayControls controls_;
	private final PanData data_;
	private final int arrayIndex_;
	private final NcArray ncarray_;

	private final List<PanArraySlicer> slicers_ = new ArrayList<PanArraySlicer>();
	private final List<NcDimension> dims_ = new ArrayList<NcDimension>();
	private final List<Integer> dimIds_ = new ArrayList<Integer>();

	/** Set while the slicers are moved to the data's slices, so that no slice is set back. */
	private boolean updating_;

	public PanArraySlicePanel(PanArrayControls controls, PanData data, int arrayIndex)
	{
		controls_ = controls;
		data_ = data;
		arrayIndex_ = arrayIndex;
		ncarray_ = data.getArray(arrayIndex);
		setName("array-slices-" + (arrayIndex + 1));

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

		List<NcDimension> free = ncarray_.getFreeDimensions();
		for (NcDimension ncdim : free)
		{
			PanArraySlicer slicer = new PanArraySlicer(ncdim);
			slicer.setName("slicer-" + ncdim.getName());
			slicers_.add(slicer);
			dims_.add(ncdim);
			dimIds_.add(ncarray_.getDimensionId(ncdim));
			// Each slicer keeps its preferred width rather than stretching across the tab.
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
			row.setAlignmentX(Component.LEFT_ALIGNMENT);
			row.add(slicer);
			row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			add(row);
		}
		if (slicers_.isEmpty())
		{
			JLabel none = new JLabel("No other dimensions.");
			none.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(none);
		}

		refresh();

		for (int i = 0; i < slicers_.size(); i++)
		{
			final int item = i;
			slicers_.get(i).addActionListener(e -> sliceChosen(item));
		}
	}

	private void sliceChosen(int item)
	{
		if (updating_) return;
		int index = slicers_.get(item).getSelectedIndex();
		int dimId = dimIds_.get(item);
		if (index == data_.getSlice(arrayIndex_, dimId)) return;
		LOGGER.debug("Array {} dimension {} slice {}", arrayIndex_, dimId, index);
		data_.setSlice(arrayIndex_, dimId, index);
		controls_.sliceChanged(this);
	}

	/** Moves the slicers to the slices the data currently holds. */
	public void refresh()
	{
		updating_ = true;
		try
		{
			for (int i = 0; i < slicers_.size(); i++)
			{
				int index = data_.getSlice(arrayIndex_, dimIds_.get(i));
				PanArraySlicer slicer = slicers_.get(i);
				if (index >= 0 && index < slicer.getLength() && index != slicer.getSelectedIndex())
				{
					slicer.setSelectedIndex(index);
				}
			}
		}
		finally
		{
			updating_ = false;
		}
	}

	/** The plot's array whose slices this panel chooses. */
	public NcArray getVariableArray()
	{
		return ncarray_;
	}

	/** Index of the array in the plot's data: 0 or 1. */
	public int getArrayIndex()
	{
		return arrayIndex_;
	}

	/** Number of slicers. */
	public int getItemCount()
	{
		return slicers_.size();
	}

	public PanArraySlicer getSlicer(int i)
	{
		if (i < 0 || i >= slicers_.size()) return null;
		return slicers_.get(i);
	}
}
