package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.panoply.data.PanData;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The slicers of one array of a plot: one PanArraySlicer for each free dimension of the array
 * (the dimensions the plot does not span). Choosing an index on a slicer selects that slice of
 * the plot's data, so the plot redraws.
 */
public class PanArraySlicePanel extends JPanel
{
	private final NcArray ncarray_;
	private final List<PanArraySlicer> slicers_ = new ArrayList<PanArraySlicer>();

	/** The slicers start at the slices the data holds. */
	public PanArraySlicePanel(PanPlotFrame pframe, int arrayIndex)
	{
		PanData data = pframe.getData();
		ncarray_ = data.getArray(arrayIndex);
		setName("array-slices-" + (arrayIndex + 1));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

		for (NcDimension ncdim : ncarray_.getFreeDimensions())
		{
			PanArraySlicer slicer = new PanArraySlicer(ncdim);
			slicer.setName("slicer-" + ncdim.getName());
			int dimId = ncarray_.getDimensionId(ncdim);
			slicer.setSelectedIndex(data.getSlice(arrayIndex, dimId));
			slicer.addActionListener(e ->
			{
				data.setSlice(arrayIndex, dimId, slicer.getSelectedIndex());
				pframe.repaintPlot();
			});
			slicers_.add(slicer);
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
	}

	/** The plot's array whose slices this panel chooses. */
	public NcArray getVariableArray()
	{
		return ncarray_;
	}

	/** Number of slicers. */
	public int getItemCount()
	{
		return slicers_.size();
	}

	public PanArraySlicer getSlicer(int i)
	{
		return slicers_.get(i);
	}
}
