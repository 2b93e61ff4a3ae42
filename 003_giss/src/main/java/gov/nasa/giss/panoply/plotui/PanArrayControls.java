package gov.nasa.giss.panoply.plotui;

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
	private final JPanel holder_ = new JPanel();
	private final PanArraySlicePanel[] spanels_ = new PanArraySlicePanel[2];

	public PanArrayControls(PanPlotFrame pframe)
	{
		pframe_ = pframe;
		setName("array-controls");
		setLayout(new BorderLayout());
		holder_.setLayout(new BoxLayout(holder_, BoxLayout.Y_AXIS));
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
		spanels_[1] = null;
		for (int i = 0; i < data.getArrayCount(); i++)
		{
			spanels_[i] = new PanArraySlicePanel(pframe_, i);
			JPanel box = new JPanel(new BorderLayout());
			box.setBorder(BorderFactory.createTitledBorder(
				"Array " + (i + 1) + ": " + data.getArray(i).getShortName()));
			box.add(spanels_[i], BorderLayout.CENTER);
			box.setAlignmentX(Component.LEFT_ALIGNMENT);
			holder_.add(box);
		}

		if (data.getArrayCount() > 1)
		{
			JComboBox<PanCombinationType> combineBox = new JComboBox<PanCombinationType>(PanCombinationType.values());
			combineBox.setName("combination-type");
			combineBox.setSelectedItem(data.getCombinationType());
			combineBox.addActionListener(e ->
			{
				data.setCombinationType((PanCombinationType) combineBox.getSelectedItem());
				pframe_.repaintPlot();
			});
			combineBox.setMaximumSize(combineBox.getPreferredSize());

			JButton linkButton = new JButton("Link Dimensions\u2026");
			linkButton.setName("link-dimensions");
			linkButton.addActionListener(e -> linkDimensions());

			Box row = Box.createHorizontalBox();
			row.add(new JLabel("Plot: "));
			row.add(combineBox);
			row.add(Box.createHorizontalStrut(16));
			row.add(linkButton);
			row.add(Box.createHorizontalGlue());
			row.setAlignmentX(Component.LEFT_ALIGNMENT);
			row.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			holder_.add(row);
		}
		holder_.add(Box.createVerticalGlue());
		revalidate();
		repaint();
	}

	/** The slicers of array 0 or 1; null if the plot has no such array. */
	public PanArraySlicePanel getSlicePanel(int i)
	{
		return spanels_[i];
	}

	/**
	 * Lets the user pick one dimension of each array to link, so that stepping either steps both.
	 * Says so instead when the plot has a single array or no dimensions of the same length.
	 */
	public void linkDimensions()
	{
		if (spanels_[1] == null)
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

		// Each slicer's old link, if any, goes; the second is aligned to the first.
		PanArraySlicer[] slicers = dialog.getSlicers();
		for (PanArraySlicer s : slicers)
		{
			if (s.getCompanion() != null) s.getCompanion().setCompanion(null);
		}
		slicers[0].setCompanion(slicers[1]);
		slicers[1].setCompanion(slicers[0]);
		slicers[1].setSelectedIndex(slicers[0].getSelectedIndex());
	}

	/** True if the arrays have slicers of the same length, longer than 1. */
	private boolean hasLinkableSlicers()
	{
		for (int i = 0; i < spanels_[0].getItemCount(); i++)
		{
			PanArraySlicer a = spanels_[0].getSlicer(i);
			for (int j = 0; j < spanels_[1].getItemCount(); j++)
			{
				if (a.getLength() > 1 && a.isSameLength(spanels_[1].getSlicer(j))) return true;
			}
		}
		return false;
	}
}
