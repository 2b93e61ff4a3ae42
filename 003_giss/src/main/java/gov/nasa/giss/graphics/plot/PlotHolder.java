package gov.nasa.giss.graphics.plot;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Component that shows a plot. The plot is not a component: the holder places it inside its
 * insets and paints it in paintComponent, so a subclass can paint it into a buffer.
 */
public class PlotHolder extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final PlotPaintable plot_;

	public PlotHolder(PlotPaintable plot)
	{
		super(null);
		plot_ = plot;
	}

	/** Returns the plot this holder shows. */
	public Object getPlot()
	{
		return plot_;
	}

	/** The plot's size plus the insets. */
	@Override
	public Dimension getPreferredSize()
	{
		Insets in = getInsets();
		Dimension d = plot_.getSize();
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	/** Paints the plot at its place inside the insets. */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Insets in = getInsets();
		plot_.setLocation(in.left, in.top);
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.translate(in.left, in.top);
		plot_.paint(g2d);
		g2d.dispose();
	}
}
