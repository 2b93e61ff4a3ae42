package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.text.PrintfFormat;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The grid tab of a plot of a general 2D grid: the part of the grid shown, as a range along the
 * x axis and one along the y axis (in axis values). The mouse zooms and recentres through
 * recenter, zoomIn, zoomOut and dragZoom; the ranges can also be typed, and Reset shows the whole
 * grid. The ranges are the plot settings "grid.x.min", "grid.x.max", "grid.y.min" and
 * "grid.y.max"; NaN means the end of the axis.
 */
public class PanZoomableGridControls extends JPanel
{
	private static final String[] KEYS = {"grid.x.min", "grid.x.max", "grid.y.min", "grid.y.max"};

	protected final PanPlotFrame pframe_;
	protected final PanPlotMeta pmeta_;

	private JTextField[] fields_;
	/** Set while the widgets are brought in line with the settings. */
	protected boolean updating_;

	public PanZoomableGridControls(PanPlotFrame pframe)
	{
		this(pframe, true);
	}

	/** For subclasses that build their own widgets: gridUI false builds none here. */
	protected PanZoomableGridControls(PanPlotFrame pframe, boolean gridUI)
	{
		pframe_ = pframe;
		pmeta_ = pframe.getMeta();
		setName("grid-controls");
		if (gridUI)
		{
			createGridLayout();
			refresh();
		}
	}

	private void createGridLayout()
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		String[] names = {"grid-x-min", "grid-x-max", "grid-y-min", "grid-y-max"};
		fields_ = new JTextField[4];
		for (int i = 0; i < 4; i++)
		{
			fields_[i] = new JTextField(9);
			fields_[i].setName(names[i]);
			final int k = i;
			fields_[i].addActionListener(e -> rangeTyped(k));
			fields_[i].addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent e)
				{
					rangeTyped(k);
				}
			});
		}
		JButton reset = new JButton("Reset");
		reset.setName("grid-reset");
		reset.addActionListener(e -> reset());

		String[] titles = {"X axis from", "Y axis from"};
		for (int row = 0; row < 2; row++)
		{
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridy = row;
			gc.insets = new Insets(3, 2, 3, 6);
			gc.anchor = GridBagConstraints.LINE_END;
			add(new JLabel(titles[row]), gc);
			gc.anchor = GridBagConstraints.LINE_START;
			add(fields_[2 * row], gc);
			add(new JLabel("to"), gc);
			add(fields_[2 * row + 1], gc);
			if (row == 0) add(reset, gc);
		}
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 2;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		add(new JPanel(), gc);
	}

	/** The whole extent of the x (0) or y (1) axis as {min, max}; null if unknown. */
	protected double[] getFullRange(int axis)
	{
		NcArray ncarray = pframe_.getData().getArray(0);
		if (!(ncarray instanceof NcArray2D)) return null;
		NcAxis ax = (axis == 0) ? ((NcArray2D) ncarray).getXAxis() : ((NcArray2D) ncarray).getYAxis();
		if (ax == null || ax.getLength() < 1) return null;
		double a = ax.valueAt(0);
		double b = ax.valueAt(ax.getLength() - 1);
		return new double[] {Math.min(a, b), Math.max(a, b)};
	}

	/** The range shown along the x (0) or y (1) axis as {min, max}. */
	protected double[] getRange(int axis)
	{
		double[] full = getFullRange(axis);
		double lo = pmeta_.containsKey(KEYS[2 * axis]) ? pmeta_.getDouble(KEYS[2 * axis]) : Double.NaN;
		double hi = pmeta_.containsKey(KEYS[2 * axis + 1]) ? pmeta_.getDouble(KEYS[2 * axis + 1]) : Double.NaN;
		if (full != null)
		{
			if (Double.isNaN(lo)) lo = full[0];
			if (Double.isNaN(hi)) hi = full[1];
		}
		return new double[] {lo, hi};
	}

	/** Shows the given ranges, kept within the axes' extents. */
	protected void setRanges(double xlo, double xhi, double ylo, double yhi)
	{
		double[] v = {xlo, xhi, ylo, yhi};
		for (int axis = 0; axis < 2; axis++)
		{
			double lo = Math.min(v[2 * axis], v[2 * axis + 1]);
			double hi = Math.max(v[2 * axis], v[2 * axis + 1]);
			double[] full = getFullRange(axis);
			if (full != null)
			{
				double w = Math.min(hi - lo, full[1] - full[0]);
				if (lo < full[0]) { lo = full[0]; hi = lo + w; }
				if (hi > full[1]) { hi = full[1]; lo = hi - w; }
			}
			pmeta_.setDouble(KEYS[2 * axis], lo);
			pmeta_.setDouble(KEYS[2 * axis + 1], hi);
		}
		refresh();
		pframe_.repaintPlot();
	}

	/** Moves the centre of the view to (x, y), keeping its size. */
	public void recenter(double x, double y)
	{
		double[] rx = getRange(0);
		double[] ry = getRange(1);
		double hw = (rx[1] - rx[0]) / 2;
		double hh = (ry[1] - ry[0]) / 2;
		setRanges(x - hw, x + hw, y - hh, y + hh);
	}

	/** Halves the view's size, centred at (x, y). */
	public void zoomIn(double x, double y)
	{
		double[] rx = getRange(0);
		double[] ry = getRange(1);
		double hw = (rx[1] - rx[0]) / 4;
		double hh = (ry[1] - ry[0]) / 4;
		setRanges(x - hw, x + hw, y - hh, y + hh);
	}

	/** Doubles the view's size, centred at (x, y), up to the whole grid. */
	public void zoomOut(double x, double y)
	{
		double[] rx = getRange(0);
		double[] ry = getRange(1);
		double hw = rx[1] - rx[0];
		double hh = ry[1] - ry[0];
		setRanges(x - hw, x + hw, y - hh, y + hh);
	}

	/** Shows the box dragged from (l, t) to (r, b); (cx, cy) is its centre. */
	public void dragZoom(double cx, double cy, double l, double t, double r, double b)
	{
		setRanges(l, r, b, t);
	}

	/** Shows the whole grid. */
	public void reset()
	{
		for (String key : KEYS) pmeta_.setDouble(key, Double.NaN);
		refresh();
		pframe_.repaintPlot();
	}

	private void rangeTyped(int k)
	{
		if (updating_) return;
		double[] rx = getRange(0);
		double[] ry = getRange(1);
		double[] v = {rx[0], rx[1], ry[0], ry[1]};
		String s = fields_[k].getText().trim();
		double d;
		try
		{
			d = Double.parseDouble(s);
			if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(s);
		}
		catch (NumberFormatException exc)
		{
			Toolkit.getDefaultToolkit().beep();
			fields_[k].setText(format(v[k]));
			return;
		}
		if (d == v[k]) return;
		v[k] = d;
		setRanges(v[0], v[1], v[2], v[3]);
	}

	/** Brings the widgets in line with the plot's settings. */
	public void refresh()
	{
		if (fields_ == null) return;
		updating_ = true;
		try
		{
			double[] rx = getRange(0);
			double[] ry = getRange(1);
			double[] v = {rx[0], rx[1], ry[0], ry[1]};
			for (int i = 0; i < 4; i++) fields_[i].setText(format(v[i]));
		}
		finally
		{
			updating_ = false;
		}
	}

	protected static String format(double d)
	{
		if (Double.isNaN(d)) return "";
		if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
		return PrintfFormat.PFORMAT_7G.sprintg(d).trim();
	}
}
