package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.panoply.action.dialog.PanLinkDimensionsDialog;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.util.PanCombinationType;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The plot window's array tab: for each array of the plot a titled panel of slicers, and when the
 * plot combines two arrays, the choice of what to show (array 1, array 2 or a combination of the
 * two) and a button to link a dimension of one array to one of the other.
 */
public class PanArrayControls extends JPanel
{
	private final PanPlotFrame pframe_;
	private final PanSlicePanelHolder holder_ = new PanSlicePanelHolder();
	private final PanArraySlicePanel[] spanels_ = new PanArraySlicePanel[2];

	private JComboBox<PanCombinationType> combineBox_;
	private JButton linkButton_;
	private boolean updating_;

	public PanArrayControls(PanPlotFrame pframe)
	{
		pframe_ = pframe;
		setName("array-controls");
		setLayout(new BorderLayout());
		JScrollPane sp = new JScrollPane(holder_);
		sp.setBorder(BorderFactory.createEmptyBorder());
		add(sp, BorderLayout.CENTER);
		rebuild();
	}

	/** Builds the panels again, e.g. after a second array was added to the plot. */
	public final void rebuild()
	{
		holder_.removeAll();
		PanData data = pframe_.getData();
		NcArray[] arrays = data.getArrays();
		int count = 0;
		for (int i = 0; i < 2; i++)
		{
			spanels_[i] = null;
			if (arrays == null || i >= arrays.length || arrays[i] == null) continue;
			spanels_[i] = new PanArraySlicePanel(this, data, i);
			JPanel box = new JPanel(new BorderLayout());
			box.setBorder(BorderFactory.createTitledBorder(
				"Array " + (i + 1) + ": " + arrays[i].getShortName()));
			box.add(spanels_[i], BorderLayout.CENTER);
			box.setAlignmentX(Component.LEFT_ALIGNMENT);
			holder_.add(box);
			count++;
		}

		combineBox_ = null;
		linkButton_ = null;
		if (count > 1)
		{
			combineBox_ = new JComboBox<PanCombinationType>(PanCombinationType.values());
			combineBox_.setName("combination-type");
			combineBox_.setSelectedItem(data.getCombinationType());
			combineBox_.addActionListener(e -> combinationChosen());
			combineBox_.setMaximumSize(combineBox_.getPreferredSize());

			linkButton_ = new JButton("Link Dimensions\u2026");
			linkButton_.setName("link-dimensions");
			linkButton_.addActionListener(e -> linkDimensions());

			Box row = Box.createHorizontalBox();
			row.add(new JLabel("Plot: "));
			row.add(combineBox_);
			row.add(Box.createHorizontalStrut(16));
			row.add(linkButton_);
			row.add(Box.createHorizontalGlue());
			row.setAlignmentX(Component.LEFT_ALIGNMENT);
			row.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			holder_.add(row);
		}
		holder_.add(Box.createVerticalGlue());
		revalidate();
		repaint();
	}

	private void combinationChosen()
	{
		if (updating_) return;
		PanCombinationType ctype = (PanCombinationType) combineBox_.getSelectedItem();
		PanData data = pframe_.getData();
		if (ctype == null || ctype == data.getCombinationType()) return;
		data.setCombinationType(ctype);
		pframe_.repaintPlot();
	}

	/** The slicers of array 0 or 1; null if the plot has no such array. */
	public PanArraySlicePanel getSlicePanel(int i)
	{
		if (i < 0 || i > 1) return null;
		return spanels_[i];
	}

	/** Moves every slicer to the slice the data holds, e.g. after an animation restored them. */
	public void refresh()
	{
		updating_ = true;
		try
		{
			for (PanArraySlicePanel sp : spanels_)
			{
				if (sp != null) sp.refresh();
			}
			if (combineBox_ != null)
			{
				combineBox_.setSelectedItem(pframe_.getData().getCombinationType());
			}
		}
		finally
		{
			updating_ = false;
		}
	}

	/**
	 * Called by a slice panel after it chose a new slice. The data tells the plot and its
	 * settings (which keep the subtitle on the slice); the plot is redrawn.
	 */
	void sliceChanged(PanArraySlicePanel spanel)
	{
		pframe_.repaintPlot();
	}

	/**
	 * The current slices as a subtitle: each array's description, joined by " : " when the plot
	 * has two arrays.
	 */
	public String describeSlices()
	{
		PanData data = pframe_.getData();
		String s0 = spanels_[0] == null ? "" : data.getSliceDescription(0);
		String s1 = spanels_[1] == null ? "" : data.getSliceDescription(1);
		if (s0.isEmpty()) return s1;
		if (s1.isEmpty()) return s0;
		return s0 + " : " + s1;
	}

	/**
	 * Lets the user pick one dimension of each array to link, so that stepping either steps both.
	 * Says so instead when the plot has a single array or no dimensions of the same length.
	 */
	public void linkDimensions()
	{
		if (spanels_[0] == null || spanels_[1] == null)
		{
			JOptionPane.showMessageDialog(pframe_,
				"Linking dimensions needs a plot that combines two arrays.",
				"Link Dimensions", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (!hasLinkableSlicers())
		{
			JOptionPane.showMessageDialog(pframe_,
				"The two arrays have no dimensions of the same length to link.",
				"Link Dimensions", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		PanLinkDimensionsDialog dialog = new PanLinkDimensionsDialog(pframe_);
		dialog.setVisible(true);
		if (!dialog.isSuccessful()) return;

		PanArraySlicer[] slicers = dialog.getSlicers();
		link(slicers[0], slicers[1]);
	}

	/** Links two slicers both ways, dropping any link either had, and aligns the second. */
	public void link(PanArraySlicer s0, PanArraySlicer s1)
	{
		for (PanArraySlicer s : new PanArraySlicer[] {s0, s1})
		{
			PanArraySlicer old = s.getCompanion();
			if (old != null)
			{
				old.setCompanion(null);
				s.setCompanion(null);
			}
		}
		s0.setCompanion(s1);
		s1.setCompanion(s0);
		if (s0.getSelectedIndex() >= 0) s1.setSelectedIndex(s0.getSelectedIndex());
	}

	private boolean hasLinkableSlicers()
	{
		for (int i = 0; i < spanels_[0].getItemCount(); i++)
		{
			PanArraySlicer a = spanels_[0].getSlicer(i);
			if (a == null || a.getLength() < 2) continue;
			for (int j = 0; j < spanels_[1].getItemCount(); j++)
			{
				PanArraySlicer b = spanels_[1].getSlicer(j);
				if (b != null && b.getLength() > 1 && a.isSameLength(b)) return true;
			}
		}
		return false;
	}

	/** Vertical stack that tracks the viewport's width, so rows don't scroll sideways. */
	private static class PanSlicePanelHolder extends JPanel implements javax.swing.Scrollable
	{
		PanSlicePanelHolder()
		{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}

		@Override
		public java.awt.Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(java.awt.Rectangle r, int o, int d)
		{
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(java.awt.Rectangle r, int o, int d)
		{
			return 64;
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}
	}
}
