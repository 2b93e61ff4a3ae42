package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.ColorTableResourceList;
import gov.nasa.giss.panoply.action.PanFitScaleToClutAction;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plot.PanScaleMeta;
import gov.nasa.giss.panoply.prefs.PanColorTablePrefs;
import gov.nasa.giss.panoply.ui.PanEnumComboBox;
import gov.nasa.giss.panoply.ui.PanIntSpinner;
import gov.nasa.giss.panoply.util.PanColorbarOutlierSide;
import gov.nasa.giss.panoply.util.PanScaleMethod;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The plot window's scale tab: the range of the colour scale (typed, fitted to the data or to the
 * colour table's own range, or fitted to each slice), the scale method, the tick divisions and
 * label format, the colour table, its direction and the outlier ends of the colour bar. Each
 * control writes the plot's settings (PanPlotMeta) and the plot redraws.
 */
public class PanScaleControls extends JPanel
{
	/** Key of the colour bar's outlier ends (a PanColorbarOutlierSide name). */
	private static final String OUTLIER_KEY = "scale.outlier.side";

	private final PanPlotFrame pframe_;
	private final PanPlotMeta pmeta_;

	private final JCheckBox autofitBox_ = new JCheckBox("Fit to each slice");
	private final JTextField minField_ = PanZoomableGridControls.createField("scale-min", 9, this::rangeTyped);
	private final JTextField maxField_ = PanZoomableGridControls.createField("scale-max", 9, this::rangeTyped);
	private final JButton fitDataButton_ = new JButton("Fit to Data");
	private final JButton fitClutButton_;
	private final PanEnumComboBox methodBox_ = PanEnumComboBox.create(PanScaleMethod.class);
	private final PanIntSpinner majorSpinner_ = PanIntSpinner.create(5, 1, 20, 1);
	private final PanIntSpinner minorSpinner_ = PanIntSpinner.create(2, 1, 20, 1);
	private final JTextField formatField_ =
		PanZoomableGridControls.createField("scale-tick-format", 7, f -> formatTyped());
	private final JComboBox<AbstractColorTable> clutBox_ = new JComboBox<AbstractColorTable>();
	private final JCheckBox reverseBox_ = new JCheckBox("Reverse");
	private final PanEnumComboBox outlierBox_ = PanEnumComboBox.create(PanColorbarOutlierSide.class);

	/** Set while the widgets are brought in line with the settings, so they don't write back. */
	private boolean updating_;

	/** Set once the plot window closes, so a late event from the colour table list doesn't act. */
	private boolean disposed_;

	/** Follows the shared colour table list until the plot window closes. */
	private final ClutListListener clutListener_ = new ClutListListener();

	public PanScaleControls(PanPlotFrame pframe)
	{
		pframe_ = pframe;
		pmeta_ = pframe.getMeta();
		setName("scale-controls");

		fitClutButton_ = new JButton(new PanFitScaleToClutAction(pmeta_, this));
		fitClutButton_.setText("Fit to Table");

		autofitBox_.setName("scale-autofit");
		fitDataButton_.setName("scale-fit-data");
		fitClutButton_.setName("scale-fit-clut");
		methodBox_.setName("scale-method");
		majorSpinner_.setName("scale-div-major");
		minorSpinner_.setName("scale-div-minor");
		clutBox_.setName("scale-colortable");
		reverseBox_.setName("scale-reverse");
		outlierBox_.setName("scale-outliers");

		ColorTableResourceList ctlist = PanUtils.getColorTableResourceList();
		fillColorTableBox(ctlist);
		ctlist.addListDataListener(clutListener_);

		PanZoomableGridControls.createRowLayout(this, new String[] {"Range:", "Scale:", "Color table:"},
			new Component[] {new JLabel("Min"), minField_, new JLabel("Max"), maxField_,
				fitDataButton_, fitClutButton_, autofitBox_},
			new Component[] {methodBox_, new JLabel("Major ticks"), majorSpinner_, new JLabel("Minor ticks"),
				minorSpinner_, new JLabel("Tick format"), formatField_},
			new Component[] {clutBox_, reverseBox_, new JLabel("Outlier ends"), outlierBox_});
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

	private void attachListeners()
	{
		autofitBox_.addActionListener(e ->
		{
			boolean auto = autofitBox_.isSelected();
			if (!auto)
			{
				// Keeps the range that was last shown as the fixed range.
				PanScaleMeta smeta = pmeta_.getScaleMeta();
				pmeta_.setDouble("scale.min", smeta.getScaleMinimum());
				pmeta_.setDouble("scale.max", smeta.getScaleMaximum());
			}
			pmeta_.setBoolean("scale.autofit", auto);
			changed();
		});

		fitDataButton_.addActionListener(e ->
		{
			PanScaleMeta smeta = pmeta_.getScaleMeta();
			double min = smeta.getDataMinimum();
			double max = smeta.getDataMaximum();
			if (!Double.isNaN(min) && !Double.isNaN(max)) setScaleRange(min, max);
		});

		methodBox_.addActionListener(e ->
		{
			if (updating_) return;
			pmeta_.setString("scale.method", ((PanScaleMethod) methodBox_.getSelectedItem()).name());
			changed();
		});

		majorSpinner_.addChangeListener(e ->
		{
			if (updating_) return;
			pmeta_.setInt("scale.div.major", majorSpinner_.getIntValue());
			changed();
		});
		minorSpinner_.addChangeListener(e ->
		{
			if (updating_) return;
			pmeta_.setInt("scale.div.minor", minorSpinner_.getIntValue());
			changed();
		});

		clutBox_.addActionListener(e ->
		{
			if (updating_ || clutBox_.getSelectedItem() == pmeta_.get("scale.colorbar")) return;
			setColorTable((AbstractColorTable) clutBox_.getSelectedItem());
		});

		reverseBox_.addActionListener(e ->
		{
			pmeta_.setBoolean("scale.reverse", reverseBox_.isSelected());
			changed();
		});

		outlierBox_.addActionListener(e ->
		{
			if (updating_) return;
			pmeta_.setString(OUTLIER_KEY, ((PanColorbarOutlierSide) outlierBox_.getSelectedItem()).name());
			changed();
		});
	}

	/** Makes the table the plot's colour table. */
	private void setColorTable(AbstractColorTable ct)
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

	/** Takes a typed minimum or maximum; an empty or unreadable entry is refused. */
	private void rangeTyped(JTextField field)
	{
		String key = (field == minField_) ? "scale.min" : "scale.max";
		double old = pmeta_.getDouble(key);
		double value = PanZoomableGridControls.readNumber(field, old);
		if (Double.isNaN(value) || value == old) return;
		pmeta_.setDouble(key, value);
		changed();
	}

	/** Takes a typed tick label format; one that can't write a number is refused. */
	private void formatTyped()
	{
		String s = formatField_.getText().trim();
		String old = pmeta_.getString("scale.tick.format");
		if (s.equals(old)) return;
		try
		{
			// Text alone, an empty format or a conversion that prints nothing writes no digit.
			if (!new PrintfFormat(s).sprintg(1.0).matches(".*\\d.*"))
				throw new IllegalArgumentException("No number: " + s);
		}
		catch (RuntimeException exc)
		{
			PanZoomableGridControls.refuse(formatField_, old);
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

	/** Brings every widget in line with the plot's settings. */
	public void refresh()
	{
		updating_ = true;
		try
		{
			boolean auto = pmeta_.getBoolean("scale.autofit");
			autofitBox_.setSelected(auto);
			PanScaleMeta smeta = pmeta_.getScaleMeta();
			minField_.setText(PanZoomableGridControls.format(
				auto ? smeta.getScaleMinimum() : pmeta_.getDouble("scale.min")));
			maxField_.setText(PanZoomableGridControls.format(
				auto ? smeta.getScaleMaximum() : pmeta_.getDouble("scale.max")));

			methodBox_.setSelectedItem(PanScaleMethod.matching(pmeta_.getString("scale.method")));
			majorSpinner_.setValue(pmeta_.getInt("scale.div.major"));
			minorSpinner_.setValue(pmeta_.getInt("scale.div.minor"));
			formatField_.setText(pmeta_.getString("scale.tick.format"));
			clutBox_.setSelectedItem(pmeta_.get("scale.colorbar"));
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
		fitClutButton_.setEnabled(!auto && ((AbstractColorTable) pmeta_.get("scale.colorbar")).hasRangeLimits());
	}

	/** Stops following the colour table list; called when the plot window closes. */
	public void dispose()
	{
		disposed_ = true;
		PanUtils.getColorTableResourceList().removeListDataListener(clutListener_);
	}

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
				clutBox_.addItem((AbstractColorTable) o);
				if (ctlist.getAddingParent() == SwingUtilities.getWindowAncestor(PanScaleControls.this))
				{
					setColorTable((AbstractColorTable) o);
				}
			}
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
