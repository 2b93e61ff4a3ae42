package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcAxis;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.text.PrintfFormat;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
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

	private final JTextField[] fields_ = new JTextField[4];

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
		if (!gridUI) return;

		for (int i = 0; i < 4; i++)
		{
			final int k = i;
			fields_[i] = createField(KEYS[i].replace('.', '-'), 9, f -> rangeTyped(k));
		}
		JButton reset = new JButton("Reset");
		reset.setName("grid-reset");
		reset.addActionListener(e -> reset());
		createRowLayout(this, new String[] {"X axis from", "Y axis from"},
			new Component[] {fields_[0], new JLabel("to"), fields_[1], reset},
			new Component[] {fields_[2], new JLabel("to"), fields_[3]});
		refresh();
	}

	/** The whole extent of the x (0) or y (1) axis as {min, max}. */
	private double[] getFullRange(int axis)
	{
		NcArray2D ncarray = (NcArray2D) pframe_.getData().getArray(0);
		NcAxis ax = (axis == 0) ? ncarray.getXAxis() : ncarray.getYAxis();
		double a = ax.valueAt(0);
		double b = ax.valueAt(ax.getLength() - 1);
		return new double[] {Math.min(a, b), Math.max(a, b)};
	}

	/** The range shown along the x (0) or y (1) axis as {min, max}. */
	private double[] getRange(int axis)
	{
		double[] r = getFullRange(axis);
		for (int i = 0; i < 2; i++)
		{
			String key = KEYS[2 * axis + i];
			if (pmeta_.containsKey(key) && !Double.isNaN(pmeta_.getDouble(key))) r[i] = pmeta_.getDouble(key);
		}
		return r;
	}

	/** Shows the given ranges, kept within the axes' extents. */
	private void setRanges(double xlo, double xhi, double ylo, double yhi)
	{
		double[] v = {xlo, xhi, ylo, yhi};
		for (int axis = 0; axis < 2; axis++)
		{
			double lo = Math.min(v[2 * axis], v[2 * axis + 1]);
			double hi = Math.max(v[2 * axis], v[2 * axis + 1]);
			double[] full = getFullRange(axis);
			double w = Math.min(hi - lo, full[1] - full[0]);
			if (lo < full[0]) { lo = full[0]; hi = lo + w; }
			if (hi > full[1]) { hi = full[1]; lo = hi - w; }
			pmeta_.setDouble(KEYS[2 * axis], lo);
			pmeta_.setDouble(KEYS[2 * axis + 1], hi);
		}
		refresh();
		pframe_.repaintPlot();
	}

	/** Shows a view of the current one's size times the factor, centred at (x, y). */
	private void zoom(double x, double y, double factor)
	{
		double[] rx = getRange(0);
		double[] ry = getRange(1);
		double hw = (rx[1] - rx[0]) * factor / 2;
		double hh = (ry[1] - ry[0]) * factor / 2;
		setRanges(x - hw, x + hw, y - hh, y + hh);
	}

	/** Moves the centre of the view to (x, y), keeping its size. */
	public void recenter(double x, double y)
	{
		zoom(x, y, 1.0);
	}

	/** Halves the view's size, centred at (x, y). */
	public void zoomIn(double x, double y)
	{
		zoom(x, y, 0.5);
	}

	/** Doubles the view's size, centred at (x, y), up to the whole grid. */
	public void zoomOut(double x, double y)
	{
		zoom(x, y, 2.0);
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
		double[] rx = getRange(0);
		double[] ry = getRange(1);
		double[] v = {rx[0], rx[1], ry[0], ry[1]};
		double d = readNumber(fields_[k], v[k]);
		if (Double.isNaN(d) || d == v[k]) return;
		v[k] = d;
		setRanges(v[0], v[1], v[2], v[3]);
	}

	/** Brings the widgets in line with the plot's settings. */
	public void refresh()
	{
		for (int i = 0; i < 4; i++) fields_[i].setText(format(getRange(i / 2)[i % 2]));
	}

	// -----------------------------------------------------------------------------------------
	// Shared by the control tabs

	/** Writes a number so that typing it back gives the same number; NaN as nothing. */
	static String format(double d)
	{
		if (Double.isNaN(d)) return "";
		if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
		String s = PrintfFormat.PFORMAT_7G.sprintg(d).trim();
		return (Double.parseDouble(s) == d) ? s : Double.toString(d);
	}

	/**
	 * Reads a typed number. Text that is no finite number is refused: see refuse. Returns NaN
	 * when refused.
	 */
	static double readNumber(JTextField field, double old)
	{
		try
		{
			double d = Double.parseDouble(field.getText().trim());
			if (!Double.isInfinite(d) && !Double.isNaN(d)) return d;
		}
		catch (NumberFormatException exc)
		{
			// refused below
		}
		return refuse(field, format(old));
	}

	/** Refuses a typed value: a beep, and the field shows the old value again. Returns NaN. */
	static double refuse(JTextField field, String old)
	{
		Toolkit.getDefaultToolkit().beep();
		field.setText(old);
		return Double.NaN;
	}

	/** A text field that hands itself to the action on Enter and when it loses focus. */
	static JTextField createField(String name, int columns, Consumer<JTextField> typed)
	{
		JTextField field = new JTextField(columns);
		field.setName(name);
		field.addActionListener(e -> typed.accept(field));
		field.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				typed.accept(field);
			}
		});
		return field;
	}

	/** Lays out rows of controls in the panel, each row behind its title. */
	static void createRowLayout(JPanel panel, String[] titles, Component[]... rows)
	{
		panel.setLayout(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		GridBagConstraints gc = new GridBagConstraints();
		for (int row = 0; row < rows.length; row++)
		{
			gc.gridy = row;
			gc.gridx = 0;
			gc.weightx = 0.0;
			gc.anchor = GridBagConstraints.LINE_END;
			gc.insets = new Insets(3, 2, 3, 6);
			panel.add(new JLabel(titles[row]), gc);

			Box line = Box.createHorizontalBox();
			for (int i = 0; i < rows[row].length; i++)
			{
				if (i > 0) line.add(Box.createHorizontalStrut(6));
				line.add(rows[row][i]);
			}
			gc.gridx = 1;
			gc.weightx = 1.0;
			gc.anchor = GridBagConstraints.LINE_START;
			gc.insets = new Insets(3, 0, 3, 2);
			panel.add(line, gc);
		}
		// Takes the space left below the rows.
		gc.gridy = rows.length;
		gc.gridx = 0;
		gc.weighty = 1.0;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(new JPanel(), gc);
	}
}
