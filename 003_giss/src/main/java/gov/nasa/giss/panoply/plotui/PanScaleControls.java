package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.ColorTableResourceList;
import gov.nasa.giss.panoply.action.PanFitScaleToClutAction;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanScaleMeta;
import gov.nasa.giss.panoply.prefs.PanColorTablePrefs;
import gov.nasa.giss.panoply.util.PanColorbarOutlierSide;
import gov.nasa.giss.panoply.util.PanScaleMethod;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.invoke.MethodHandles;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plot window's scale tab: the range of the colour scale (typed, fitted to the data or to the
 * colour table's own range, or fitted to each slice), the scale method, the tick divisions and
 * label format, the colour table, its direction and the outlier ends of the colour bar. Each
 * control writes the plot's settings (PanPlotMeta) and the plot redraws.
 */
public class PanScaleControls extends JPanel
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Key of the colour bar's outlier ends (a PanColorbarOutlierSide name). */
	public static final String OUTLIER_KEY = "scale.outlier.side";

	private final PanPlotFrame pframe_;
	private final PanPlotMeta pmeta_;

	private final JCheckBox autofitBox_ = new JCheckBox("Fit to each slice");
	private final JTextField minField_ = new JTextField(9);
	private final JTextField maxField_ = new JTextField(9);
	private final JButton fitDataButton_ = new JButton("Fit to Data");
	private final JButton fitClutButton_;
	private final JComboBox<PanScaleMethod> methodBox_ = new JComboBox<PanScaleMethod>(PanScaleMethod.values());
	private final JSpinner majorSpinner_ = new JSpinner(new SpinnerNumberModel(5, 1, 20, 1));
	private final JSpinner minorSpinner_ = new JSpinner(new SpinnerNumberModel(2, 1, 20, 1));
	private final JTextField formatField_ = new JTextField(7);
	private final JComboBox<AbstractColorTable> clutBox_ = new JComboBox<AbstractColorTable>();
	private final JCheckBox reverseBox_ = new JCheckBox("Reverse");
	private final JComboBox<PanColorbarOutlierSide> outlierBox_ =
		new JComboBox<PanColorbarOutlierSide>(PanColorbarOutlierSide.values());

	private final PanFitScaleToClutAction fitClutAction_;
	private final ResourceListDataListener clutListener_;

	/** Set while the widgets are brought in line with the settings, so they don't write back. */
	private boolean updating_;

	public PanScaleControls(PanPlotFrame pframe)
	{
		pframe_ = pframe;
		pmeta_ = pframe.getMeta();
		setName("scale-controls");

		fitClutAction_ = new PanFitScaleToClutAction(pmeta_, this);
		fitClutButton_ = new JButton(fitClutAction_);
		fitClutButton_.setText("Fit to Table");

		autofitBox_.setName("scale-autofit");
		minField_.setName("scale-min");
		maxField_.setName("scale-max");
		fitDataButton_.setName("scale-fit-data");
		fitClutButton_.setName("scale-fit-clut");
		methodBox_.setName("scale-method");
		majorSpinner_.setName("scale-div-major");
		minorSpinner_.setName("scale-div-minor");
		formatField_.setName("scale-tick-format");
		clutBox_.setName("scale-colortable");
		reverseBox_.setName("scale-reverse");
		outlierBox_.setName("scale-outliers");

		ColorTableResourceList ctlist = PanUtils.getColorTableResourceList();
		fillColorTableBox(ctlist);
		clutListener_ = new ClutListListener();
		ctlist.addListDataListener(clutListener_);

		createLayout();
		refresh();
		attachListeners();
	}

	/** Lists the colour tables, the user's favourites first, each group in list order. */
	private void fillColorTableBox(ColorTableResourceList ctlist)
	{
		PanColorTablePrefs ctprefs = PanColorTablePrefs.getSharedInstance();
		for (boolean favorites : new boolean[] {true, false})
		{
			for (int i = 0; i < ctlist.getSize(); i++)
			{
				Object o = ctlist.getBackingObject(i);
				if (!(o instanceof AbstractColorTable)) continue;
				AbstractColorTable ct = (AbstractColorTable) o;
				if (ctprefs.isFavorite(ct.getName()) == favorites) clutBox_.addItem(ct);
			}
		}
	}

	private void createLayout()
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

		int row = 0;
		addRow(row++, new JLabel("Range:"),
			new JLabel("Min"), minField_, new JLabel("Max"), maxField_,
			fitDataButton_, fitClutButton_, autofitBox_);
		addRow(row++, new JLabel("Scale:"),
			methodBox_, new JLabel("Major ticks"), majorSpinner_, new JLabel("Minor ticks"),
			minorSpinner_, new JLabel("Tick format"), formatField_);
		addRow(row++, new JLabel("Color table:"),
			clutBox_, reverseBox_, new JLabel("Outlier ends"), outlierBox_);

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.weighty = 1.0;
		gc.weightx = 1.0;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		add(new JPanel(), gc);
	}

	private void addRow(int row, JLabel title, Component... comps)
	{
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.LINE_END;
		gc.insets = new Insets(3, 2, 3, 6);
		add(title, gc);

		JPanel line = new JPanel();
		line.setLayout(new javax.swing.BoxLayout(line, javax.swing.BoxLayout.X_AXIS));
		for (int i = 0; i < comps.length; i++)
		{
			if (i > 0) line.add(javax.swing.Box.createHorizontalStrut(6));
			line.add(comps[i]);
		}
		gc = new GridBagConstraints();
		gc.gridy = row;
		gc.gridx = 1;
		gc.anchor = GridBagConstraints.LINE_START;
		gc.weightx = 1.0;
		gc.insets = new Insets(3, 0, 3, 2);
		add(line, gc);
	}

	private void attachListeners()
	{
		minField_.addActionListener(e -> rangeTyped(minField_));
		maxField_.addActionListener(e -> rangeTyped(maxField_));
		FocusAdapter fa = new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.getComponent() == formatField_) formatTyped();
				else rangeTyped((JTextField) e.getComponent());
			}
		};
		minField_.addFocusListener(fa);
		maxField_.addFocusListener(fa);
		formatField_.addFocusListener(fa);
		formatField_.addActionListener(e -> formatTyped());

		autofitBox_.addActionListener(e ->
		{
			if (updating_) return;
			boolean auto = autofitBox_.isSelected();
			if (!auto)
			{
				// Keeps the range that was last shown as the fixed range.
				double[] mm = currentRange();
				pmeta_.setDouble("scale.min", mm[0]);
				pmeta_.setDouble("scale.max", mm[1]);
			}
			pmeta_.setBoolean("scale.autofit", auto);
			changed();
		});

		fitDataButton_.addActionListener(e -> fitToData());

		methodBox_.addActionListener(e ->
		{
			if (updating_) return;
			PanScaleMethod m = (PanScaleMethod) methodBox_.getSelectedItem();
			if (m == null) return;
			pmeta_.setString("scale.method", m.name());
			changed();
		});

		majorSpinner_.addChangeListener(e ->
		{
			if (updating_) return;
			pmeta_.setInt("scale.div.major", ((Number) majorSpinner_.getValue()).intValue());
			changed();
		});
		minorSpinner_.addChangeListener(e ->
		{
			if (updating_) return;
			pmeta_.setInt("scale.div.minor", ((Number) minorSpinner_.getValue()).intValue());
			changed();
		});

		clutBox_.addActionListener(e ->
		{
			if (updating_) return;
			AbstractColorTable ct = (AbstractColorTable) clutBox_.getSelectedItem();
			if (ct == null || ct == pmeta_.get("scale.colorbar")) return;
			setColorTable(ct);
		});

		reverseBox_.addActionListener(e ->
		{
			if (updating_) return;
			pmeta_.setBoolean("scale.reverse", reverseBox_.isSelected());
			changed();
		});

		outlierBox_.addActionListener(e ->
		{
			if (updating_) return;
			PanColorbarOutlierSide side = (PanColorbarOutlierSide) outlierBox_.getSelectedItem();
			if (side == null) return;
			pmeta_.setString(OUTLIER_KEY, side.name());
			changed();
		});
	}

	/** Makes the table the plot's colour table. */
	public void setColorTable(AbstractColorTable ct)
	{
		pmeta_.set("scale.colorbar", ct);
		refresh();
		changed();
	}

	/**
	 * Sets a fixed scale range and redraws; used by the fit actions. Autofit is switched off, so
	 * the range stays when another slice is chosen.
	 */
	public void setScaleRange(double min, double max)
	{
		pmeta_.setBoolean("scale.autofit", false);
		pmeta_.setDouble("scale.min", min);
		pmeta_.setDouble("scale.max", max);
		refresh();
		changed();
	}

	/** Sets the range to the extrema of the data of the current slice. */
	public void fitToData()
	{
		PanScaleMeta smeta = new PanScaleMeta(pmeta_, pframe_.getData());
		double min = smeta.getDataMinimum();
		double max = smeta.getDataMaximum();
		if (Double.isNaN(min) || Double.isNaN(max)) return;
		setScaleRange(min, max);
	}

	/**
	 * Takes a typed minimum or maximum. A number is stored (and autofit ends); an empty or
	 * unreadable entry is refused with a beep and the field shows the old value again.
	 */
	private void rangeTyped(JTextField field)
	{
		if (updating_ || pmeta_.getBoolean("scale.autofit")) return;
		String key = (field == minField_) ? "scale.min" : "scale.max";
		double old = pmeta_.getDouble(key);
		String s = field.getText().trim();
		double value;
		try
		{
			value = Double.parseDouble(s);
			if (Double.isNaN(value) || Double.isInfinite(value)) throw new NumberFormatException(s);
		}
		catch (NumberFormatException exc)
		{
			LOGGER.debug("Refused scale value \"{}\"", s);
			Toolkit.getDefaultToolkit().beep();
			field.setText(format(old));
			return;
		}
		if (value == old) return;
		pmeta_.setDouble(key, value);
		changed();
	}

	/** Takes a typed tick label format; one that can't write a number is refused. */
	private void formatTyped()
	{
		if (updating_) return;
		String s = formatField_.getText().trim();
		String old = pmeta_.getString("scale.tick.format");
		if (s.equals(old)) return;
		try
		{
			new PrintfFormat(s).sprintg(1.0);
		}
		catch (RuntimeException exc)
		{
			Toolkit.getDefaultToolkit().beep();
			formatField_.setText(old);
			return;
		}
		pmeta_.setString("scale.tick.format", s);
		changed();
	}

	private void changed()
	{
		updateEnabled();
		pframe_.repaintPlot();
	}

	/** The range the plot's scale currently has, computed as the plot computes it. */
	private double[] currentRange()
	{
		PanScaleMeta smeta = new PanScaleMeta(pmeta_, pframe_.getData());
		return new double[] {smeta.getScaleMinimum(), smeta.getScaleMaximum()};
	}

	/** Brings every widget in line with the plot's settings. */
	public void refresh()
	{
		updating_ = true;
		try
		{
			boolean auto = pmeta_.getBoolean("scale.autofit");
			autofitBox_.setSelected(auto);
			double[] mm = auto ? currentRange() :
				new double[] {pmeta_.getDouble("scale.min"), pmeta_.getDouble("scale.max")};
			minField_.setText(format(mm[0]));
			maxField_.setText(format(mm[1]));

			methodBox_.setSelectedItem(PanScaleMethod.matching(pmeta_.getString("scale.method")));
			majorSpinner_.setValue(clamp(pmeta_.getInt("scale.div.major")));
			minorSpinner_.setValue(clamp(pmeta_.getInt("scale.div.minor")));
			formatField_.setText(pmeta_.getString("scale.tick.format"));

			Object ct = pmeta_.get("scale.colorbar");
			if (ct instanceof AbstractColorTable)
			{
				if (indexOf((AbstractColorTable) ct) < 0) clutBox_.addItem((AbstractColorTable) ct);
				clutBox_.setSelectedItem(ct);
			}
			reverseBox_.setSelected(pmeta_.getBoolean("scale.reverse"));
			if (pmeta_.containsKey(OUTLIER_KEY))
			{
				outlierBox_.setSelectedItem(PanColorbarOutlierSide.matching(pmeta_.getString(OUTLIER_KEY)));
			}
		}
		finally
		{
			updating_ = false;
		}
		updateEnabled();
	}

	private void updateEnabled()
	{
		boolean auto = pmeta_.getBoolean("scale.autofit");
		minField_.setEnabled(!auto);
		maxField_.setEnabled(!auto);
		fitDataButton_.setEnabled(!auto);
		Object ct = pmeta_.get("scale.colorbar");
		fitClutButton_.setEnabled(!auto && ct instanceof AbstractColorTable
			&& ((AbstractColorTable) ct).hasRangeLimits());
	}

	private int indexOf(AbstractColorTable ct)
	{
		for (int i = 0; i < clutBox_.getItemCount(); i++)
		{
			if (clutBox_.getItemAt(i) == ct) return i;
		}
		return -1;
	}

	private static int clamp(int n)
	{
		return Math.max(1, Math.min(20, n));
	}

	/** Writes a range value so that typing it back gives the same number. */
	private static String format(double d)
	{
		if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
		return PrintfFormat.PFORMAT_7G.sprintg(d).trim();
	}

	/** Stops following the colour table list; called when the plot window closes. */
	public void dispose()
	{
		disposed_ = true;
	}

	/** The list keeps its listeners, so a closed plot's listener just stops acting. */
	private boolean disposed_;

	/**
	 * Adds tables to the menu as they are added to the list. A table dropped on this plot's
	 * window becomes the plot's colour table.
	 */
	private class ClutListListener implements ResourceListDataListener
	{
		@Override
		public void intervalAdded(ResourceListDataEvent e)
		{
			if (disposed_) return;
			ColorTableResourceList ctlist = PanUtils.getColorTableResourceList();
			for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
			{
				Object o = ctlist.getBackingObject(i);
				if (!(o instanceof AbstractColorTable)) continue;
				AbstractColorTable ct = (AbstractColorTable) o;
				if (indexOf(ct) < 0) clutBox_.addItem(ct);
				if (isAddingToThisPlot(ctlist))
				{
					setColorTable(ct);
				}
			}
		}

		/** True while the list adds tables dropped on this plot's window. */
		private boolean isAddingToThisPlot(ColorTableResourceList ctlist)
		{
			java.awt.Component parent = ctlist.getAddingParent();
			return parent != null && parent == SwingUtilities.getWindowAncestor(PanScaleControls.this);
		}

		@Override
		public void intervalRemoved(ResourceListDataEvent e)
		{
		}

		@Override
		public void contentsChanged(ResourceListDataEvent e)
		{
		}
	}
}
