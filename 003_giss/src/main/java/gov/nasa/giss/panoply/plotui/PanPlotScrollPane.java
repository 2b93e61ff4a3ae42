package gov.nasa.giss.panoply.plotui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * The scroll pane around a plot frame's PanPlotHolder. The holder sits centred in a panel of the
 * plot's background colour, so a window larger than the plot shows it in the middle and a
 * smaller one scrolls.
 */
public class PanPlotScrollPane extends JScrollPane
{
	private final PanPlotHolder pholder_;
	private final JPanel centerPanel_;


	public PanPlotScrollPane(PanPlotHolder pholder)
	{
		super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pholder_ = pholder;

		// GridBagLayout with one unconstrained child keeps it at its preferred size and centred.
		centerPanel_ = new JPanel(new GridBagLayout());
		centerPanel_.add(pholder_);

		setViewportView(centerPanel_);
		setBorder(BorderFactory.createEmptyBorder());
		getVerticalScrollBar().setUnitIncrement(16);
		getHorizontalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Sets the colour shown around the plot when the window is larger than the plot.
	 */
	public void setPlotBackground(Color c)
	{
		centerPanel_.setBackground(c);
	}

	/**
	 * Shows or hides the focus border around the plot, e.g. while something is dragged over it.
	 */
	public void togglePlotBorderActive(boolean active)
	{
		pholder_.toggleBorderActive(active);
	}

	/**
	 * The size that shows the whole plot without scroll bars.
	 */
	public Dimension getFullPlotSize()
	{
		Dimension dd = pholder_.getPreferredSize();
		Insets ins = getInsets();
		return new Dimension(dd.width + ins.left + ins.right, dd.height + ins.top + ins.bottom);
	}
}
