/*
 * Modal dialog that gathers animation export settings for a plot frame: output format, frame rate,
 * quality, which free dimension of each plotted array to step through, subtitle options, and
 * start, end and stride indices. The constructor builds the widgets, attaches listeners, centers
 * the dialog over the frame and calls refresh, which sizes the index spinners from the chosen
 * dimensions. Each DimensionButton writes its dimension into the shared dimensions_ array when
 * selected, and a user click also triggers refresh. Okay sets success_, stores the choices in
 * shared preferences and hides the dialog; the caller then checks isSuccessful and reads
 * getOptions and getDimensions.
 */
package gov.nasa.giss.panoply.action.dialog;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanCheckBox;
import gov.nasa.giss.panoply.ui.PanCommonComboBox;
import gov.nasa.giss.panoply.ui.PanIntSpinner;
import gov.nasa.giss.panoply.ui.PanLabel;
import gov.nasa.giss.panoply.ui.PanPanel;
import gov.nasa.giss.panoply.util.PanAnimationFormat;
import gov.nasa.giss.panoply.util.PanAnimationOption;
import gov.nasa.giss.panoply.util.PanCombinationType;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import net.schmunk.ui.FGConstraint;
import net.schmunk.ui.FlexingGridLayout;

public class PanExportAnimationDialog extends JDialog {
	private static final PanPreferences PREFS = PanPreferences.getSharedInstance();

	
	private final PanPlotFrame pframe_;
	
	private PanPanel slicesPanel_;
	private PanPanel morePanel_;
	
	private PanCommonComboBox formatCombo_;
	private PanIntSpinner frateSpinner_;
	private PanIntSpinner qspinner_;
	
	private PanCheckBox subtitleCB_;
	private PanCheckBox subBoundsCB_;

	private PanIntSpinner startSpinner_;
	private PanIntSpinner stopSpinner_;
	private PanIntSpinner strideSpinner_;
	private PanCheckBox moreOptCB_;

	private JButton cancelButton_;
	private JButton makeButton_;

	/**
	 * Slot 0 is the dimension animated for array 1 and slot 1 for array 2; null means that array
	 * is held fixed or is absent.
	 */
	private NcDimension[] dimensions_ = new NcDimension[2];

	/**
	 * Set only by the Okay button; Cancel or closing the window leaves it false.
	 */
	private boolean success_;
	
	public PanExportAnimationDialog(PanPlotFrame pframe) {
		super(pframe, "Animation Options", true);
		pframe_ = pframe;
		
		setResizable(false);
		createLayout();
		attachListeners();
		
		// Centers over the frame using the content's preferred size, e.g. frame at x=100 with
		// width 800 and content 400 wide gives an offset of 200 and a left edge of 300.
		Rectangle rr = pframe_.getBounds();
		Dimension psize = getContentPane().getPreferredSize();
		int x = (rr.width - psize.width)/2;
		int y = (rr.height - psize.height)/2;
		setLocation(rr.x + x, rr.y + y);
		
		refresh();
		// Starts the end index at the last frame of the longest selected dimension.
		stopSpinner_.setValue(stopSpinner_.getMaximum());
	}
	
	private final void createLayout() {
		formatCombo_ = PanCommonComboBox.create(null, (Object[])PanAnimationFormat.values());
		// MP4 stays the default when no format's extension matches the saved extension.
		PanAnimationFormat format = PanAnimationFormat.MP4;
		formatCombo_.setSelectedItem(format);

		String fext = PREFS.getString("files:save.animation.extension");
		for(PanAnimationFormat form : PanAnimationFormat.values()) {
			if(form.getExtension().equals(fext)) {
				format = form;
				formatCombo_.setSelectedItem(form);
				break;
			}
		}
		
		QuickBox formatBox = QuickBox.createLeftBox(formatCombo_);
		formatCombo_.setMaximumSize(formatCombo_.getPreferredSize());
		
		frateSpinner_ = PanIntSpinner.create(1, 1, 100, 1);
		// The spinner is created with an upper limit of 100 and then capped at 48 fps.
		frateSpinner_.setMaximum(48);
		frateSpinner_.setValue(PREFS.getInt("files:save.animation.frate"));
		frateSpinner_.setEnabled(format.isVideo());
		QuickBox frateBox = QuickBox.createLeftBox(frateSpinner_, PanLabel.create("fps"));
		
		qspinner_ = PanIntSpinner.createPct(0);
		// The saved quality is clamped to 10..100, so a stored 5 becomes 10 and a stored 150
		// becomes 100.
		int quality = Math.min(100, PREFS.getInt("files:save.animation.quality"));
		quality = Math.max(quality, 10);
		qspinner_.setValue(quality);
		qspinner_.setEnabled(format.canReduceQuality());
		
		slicesPanel_ = makeSlicesPanel();
		
		cancelButton_ = new JButton("Cancel");
		makeButton_ = new JButton("Okay");
		
		// On Mac the Cancel button sits left of Okay; elsewhere Okay comes first.
		QuickBox buttonBox = PlatformUtils.isMacintosh() 
			? QuickBox.createRightBox(cancelButton_, makeButton_)
			: QuickBox.createRightBox(makeButton_, cancelButton_);

		
		PanPanel contentPanel = new PanPanel();
		FlexingGridLayout fgl = new FlexingGridLayout(2, 25, 0, 0);
		// The very large weight gives all spare width to the control column rather than the label
		// column.
		fgl.setColumnWeight(1, 9999.0F);
		contentPanel.setLayout(fgl);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Each label/control pair shares one row, and every spacer strut takes a row of its own,
		// so row is bumped after each.
		int row = 0;
		contentPanel.add(PanLabel.create("Format: "), new FGConstraint(0, row));
		contentPanel.add(formatBox, new FGConstraint(1, row));
		row++;
		contentPanel.add(Box.createVerticalStrut(2), new FGConstraint(0, row++));
		contentPanel.add(PanLabel.create("Frame Rate: "), new FGConstraint(0, row));
		contentPanel.add(frateBox, new FGConstraint(1, row));
		row++;
		contentPanel.add(Box.createVerticalStrut(2), new FGConstraint(0, row++));
		contentPanel.add(PanLabel.create("Quality: "), new FGConstraint(0, row));
		contentPanel.add(qspinner_, new FGConstraint(1, row));
		row++;
		contentPanel.add(Box.createVerticalStrut(12), new FGConstraint(0, row++));
		contentPanel.add(slicesPanel_, new FGConstraint(0, row++, 2, 1));
		contentPanel.add(Box.createVerticalStrut(2), new FGConstraint(0, row++));
		contentPanel.add(Box.createVerticalStrut(16), new FGConstraint(1, row++, 1.0));
		contentPanel.add(buttonBox, new FGConstraint(0, row++, 2, 1, 1.0, 0.5));

		getContentPane().add(contentPanel);
		// Enter activates Okay, which also saves the preferences.
		getRootPane().setDefaultButton(makeButton_);
		pack();
	}
	
	@Override
	public void setVisible(boolean vis) {
		if(vis) {
			// For a modal dialog super.setVisible(true) blocks until the dialog closes, so the
			// focus request is queued to run once the dialog is on screen.
			EventQueue.invokeLater(() -> {
				makeButton_.requestFocusInWindow();
			});
		}
		super.setVisible(vis);
	}

	private PanPanel makeSlicesPanel() {
		PanPanel spanel0 = null;
		PanPanel spanel1 = null;
		
		PanData data = pframe_.getData();
		PanCombinationType ctype = data.getCombinationType();
		// A single-array plot gets only that array's panel without a "None" choice; combined plots
		// get both panels, each of which may leave its array fixed.
		if(ctype == PanCombinationType.A1_ONLY) {
			spanel0 = makeSlicePanel(0, false);
		} else if(ctype == PanCombinationType.A2_ONLY) {
			spanel1 = makeSlicePanel(1, false);
		} else {
			spanel0 = makeSlicePanel(0, true);
			spanel1 = makeSlicePanel(1, true);
		}
		
		// Built here so the start, end and stride spinners exist before the constructor's refresh
		// runs.
		morePanel_ = makeMorePanel();
		
		subtitleCB_ = PanCheckBox.create("Show dimension info as frame sub-title ", PREFS.getBoolean("files:save.animation.subtitles.vis"));
		subBoundsCB_ = PanCheckBox.createSmall("Take frame info from dimension bounds", PREFS.getString("files:save.animation.subtitles.type").equalsIgnoreCase("bounds"));
		moreOptCB_ = PanCheckBox.createSmall("Show more options", PREFS.getBoolean("files:save.animation.options"));
		
		// Clearing the preferred size first makes the getter return the natural size, which is
		// widened by 12 and then pinned as minimum, preferred and maximum.
		subtitleCB_.setPreferredSize(null);
		Dimension d = subtitleCB_.getPreferredSize();
		d.width += 12;  // Kludge fudge
		subtitleCB_.setPreferredSize(d);
		subtitleCB_.setMinimumSize(d);
		subtitleCB_.setMaximumSize(d);
		QuickBox sbBox = QuickBox.createLeftBox(Box.createHorizontalStrut(24), subBoundsCB_);
		
		PanPanel panel = new PanPanel();
		panel.setBorder(new TitledBorder("Frame Content"));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		if(spanel0 != null) {
			panel.add(spanel0);
			spanel0.setAlignmentX(0);
		}
		if(spanel0 != null && spanel1 != null)
			panel.add(Box.createVerticalStrut(2));
		if(spanel1 != null) {
			panel.add(spanel1);
			spanel1.setAlignmentX(0);
		}
		
		panel.add(Box.createVerticalStrut(2));
		panel.add(new JSeparator());
		panel.add(Box.createVerticalStrut(2));
		panel.add(subtitleCB_);
		panel.add(Box.createVerticalStrut(2));
		panel.add(sbBox);
		panel.add(Box.createVerticalStrut(4));
		panel.add(moreOptCB_);
		
		subtitleCB_.setAlignmentX(0);
		subBoundsCB_.setAlignmentX(0);
		sbBox.setAlignmentX(0);
		moreOptCB_.setAlignmentX(0);
		
		// The saved "more options" preference decides whether the index spinners are shown when
		// the dialog opens.
		if(moreOptCB_.isSelected()) {
			panel.add(morePanel_);
			morePanel_.setAlignmentX(0);
		}
		return panel;
	}
	
	/**
	 * Builds the radio-button list for one array (vnum 0 or 1, shown as "Array 1" or "Array 2");
	 * returns null when the plot has no array at that index.
	 */
	private PanPanel makeSlicePanel(int vnum, boolean multi) {
		PanData data = pframe_.getData();
		NcArray ncarray = data.getArray(vnum);
		if(ncarray == null)
			return null;
		
		PanPanel panel = new PanPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(2,  0,  2,  0));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setName("[animation panel " + vnum + "]");

		StringBuilder sb = new StringBuilder("Array ").append(vnum + 1);
		if(ncarray != null) {
			sb.append(": ").append(ncarray.getShortName());
		}
		panel.add(QuickBox.createLeftBox(PanLabel.create(sb.toString())));
		
		ButtonGroup bgroup = new ButtonGroup();
		boolean selectedIsSet = false;
		if(ncarray == null) {
			panel.add(PanLabel.create("None selected"));
		} else {
			int dcount = 0;
			// The first non-null free dimension starts selected, and the
			// DimensionButton.setSelected override records it in dimensions_[vnum]; all buttons
			// share one group so only one dimension per array can be chosen.
			for(NcDimension ncdim : ncarray.getFreeDimensions()) {
				if(ncdim != null) {
					dcount++;
					JRadioButton button = new DimensionButton(ncdim, vnum);
					if(! selectedIsSet) {
						button.setSelected(true);
						selectedIsSet = true;
					} else {
						button.setSelected(false);
					}
					panel.add(QuickBox.createLeftBox(button));
					bgroup.add(button);
				}
			}
			if(dcount == 0)
				panel.add(PanLabel.create("No additional dimensions"));
		}
		
		// The "None" button carries a null dimension; if the array has no free dimensions, nothing
		// is selected and dimensions_[vnum] stays null.
		if(multi) {
			DimensionButton button = new DimensionButton(null, vnum);
			panel.add(QuickBox.createLeftBox(button));
			bgroup.add(button);
		}
		
		return panel;
	}

	private PanPanel makeMorePanel() {
		// The 9999 upper limit is only a placeholder range; refresh narrows it to the selected
		// dimension length.
		startSpinner_ = PanIntSpinner.createSmall(1, 1, 9999, 1);
		stopSpinner_ = PanIntSpinner.createSmall(1, 1, 9999, 1);
		strideSpinner_ = PanIntSpinner.createSmall(1, 1, 9999, 1);

		PanLabel startLabel = PanLabel.createSmall("Start Index: ");
		PanLabel stopLabel = PanLabel.createSmall("End Index: ");
		PanLabel strideLabel = PanLabel.createSmall("Stride: ");
		GuiUtils.matchLabelWidths(startLabel, stopLabel, strideLabel);
		
		QuickBox box1 = QuickBox.createLeftBox(Box.createHorizontalStrut(24), startLabel, startSpinner_);
		QuickBox box2 = QuickBox.createLeftBox(Box.createHorizontalStrut(24), stopLabel, stopSpinner_);
		QuickBox box3 = QuickBox.createLeftBox(Box.createHorizontalStrut(24), strideLabel, strideSpinner_);
		
		PanPanel panel = new PanPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalStrut(2));
		panel.add(box1);
		panel.add(box2);
		panel.add(box3);
		box1.setAlignmentX(0);
		box2.setAlignmentX(0);
		box3.setAlignmentX(0);
		
		return panel;
	}
	
	/**
	 * Recomputes the index limits and the bounds-subtitle option from dimensions_; the null check
	 * skips the work if the spinners have not been built yet.
	 */
	private final void refresh() {
		if(startSpinner_ == null)
			return;
		
		int newmax = -1;
		
		boolean bounds0 = false;
		boolean bounds1 = false;
		
		// The limit is the longest selected dimension, e.g. lengths 12 and 24 give 24; with no
		// dimension selected it falls back to 1.
		if(dimensions_[0] != null) {
			newmax = Math.max(newmax, dimensions_[0].getLength());
			bounds0 = dimensions_[0].hasBounds();
		}
		if(dimensions_[1] != null) {
			newmax = Math.max(newmax, dimensions_[1].getLength());
			bounds1 = dimensions_[1].hasBounds();
		}
		
		if(newmax == -1)
			newmax = 1;
		
		boolean boundsEnabled = false;
		// With only one array animated, only its dimension's bounds matter; with both animated,
		// both must have bounds. With neither, bounds1 is false and the option is disabled.
		if(dimensions_[0] == null)
			boundsEnabled = bounds1;
		else if(dimensions_[1] == null)
			boundsEnabled = bounds0;
		else
			boundsEnabled = bounds0 && bounds1;
		
		subBoundsCB_.setEnabled(boundsEnabled);
		
		// Each value is pulled down before the maximum is lowered so it never sits above the new
		// limit, e.g. start 30 with a new length of 24 becomes 24.
		int startVal = startSpinner_.getIntValue();
		if(startVal > newmax)
			startSpinner_.setValue(newmax);
		startSpinner_.setMaximum(newmax);
		int stopVal = stopSpinner_.getIntValue();
		if(stopVal > newmax)
			stopSpinner_.setValue(newmax);
		stopSpinner_.setMaximum(newmax);
		// The end index is reset to the full length on every refresh, so choosing another
		// dimension discards a hand-set end index.
		stopSpinner_.setValue(newmax);
		int strideVal = strideSpinner_.getIntValue();
		if(strideVal > newmax)
			strideSpinner_.setValue(newmax);
		strideSpinner_.setMaximum(newmax);
	}
	
	private final void attachListeners() {
		formatCombo_.addItemListener(e -> {
			// A combo selection change fires a DESELECTED event for the old item too; only the
			// SELECTED one is handled.
			if(e.getStateChange() != ItemEvent.SELECTED)
				return;
			PanAnimationFormat af = (PanAnimationFormat) formatCombo_.getSelectedItem();
			frateSpinner_.setEnabled(af.isVideo());
			qspinner_.setEnabled(af.canReduceQuality());
		});
		
		moreOptCB_.addItemListener(e -> {
			boolean showMore = moreOptCB_.isSelected();
			if(showMore) {
				// Adding or removing the spinner panel changes the dialog's size, so pack re-fits
				// the window.
				slicesPanel_.add(morePanel_);
				morePanel_.setAlignmentX(0);
			} else {
				slicesPanel_.remove(morePanel_);
			}
			pack();
			repaint();
			
			// Saved at once, unlike the other options, so it persists even if the dialog is
			// cancelled.
			PREFS.setBoolean("files:save.animation.options", showMore);
		});
		
		makeButton_.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				success_ = true;
				
				PREFS.set("files:save.animation.extension", ((PanAnimationFormat) formatCombo_.getSelectedItem()).getExtension());
				PREFS.setInt("files:save.animation.frate", frateSpinner_.getIntValue());
				PREFS.setInt("files:save.animation.quality", qspinner_.getIntValue());
				PREFS.setBoolean("files:save.animation.subtitles.vis", subtitleCB_.isSelected());
				if(subBoundsCB_.isSelected()) 
					PREFS.set("files:save.animation.subtitles.type", "bounds");
				else
					PREFS.set("files:save.animation.subtitles.type", "value");

				// Hiding the dialog ends the modal wait in the code that showed it.
				setVisible(false);
			}
		});
		
		cancelButton_.addActionListener(e -> setVisible(false));
	}
	
	public boolean isSuccessful() { return success_ ; }
	
	/**
	 * Values are read live from the widgets, so this is meant to be called after the dialog
	 * closes; eight entries are stored, with integers and booleans boxed.
	 */
	public Hashtable<PanAnimationOption, Object> getOptions() {
		Hashtable<PanAnimationOption, Object> opts = new Hashtable<>(12);
		
		opts.put(PanAnimationOption.FORMAT, formatCombo_.getSelectedItem());
		opts.put(PanAnimationOption.FRAME_RATE, frateSpinner_.getIntValue());
		opts.put(PanAnimationOption.QUALITY, qspinner_.getIntValue());
		opts.put(PanAnimationOption.SUBTITLE_STEP, subtitleCB_.isSelected());
		opts.put(PanAnimationOption.SUBTITLE_BOUNDS, subBoundsCB_.isSelected());
		opts.put(PanAnimationOption.START_INDEX, startSpinner_.getIntValue());
		opts.put(PanAnimationOption.STOP_INDEX, stopSpinner_.getIntValue());
		opts.put(PanAnimationOption.STRIDE, strideSpinner_.getIntValue());

		return opts;
	}
	
	/**
	 * Returns the dialog's own array rather than a copy, so changes made by the caller show up in
	 * the dialog.
	 */
	public NcDimension[] getDimensions() {
		return dimensions_;
	}
	
	/**
	 * Radio button that binds one dimension, or null for "leave fixed", to one array slot of
	 * dimensions_.
	 */
	class DimensionButton extends JRadioButton {
		private final NcDimension ncdim_;
		private final int vnum_;

		DimensionButton(NcDimension ncdim, int vnum) {
			ncdim_ = ncdim;
			vnum_ = vnum;
			
			StringBuilder sb = new StringBuilder();
			if(ncdim == null)
				sb.append("None (Leave fixed) ");
			else
				sb.append(ncdim.getLongName()).append(" (").append(ncdim.getLength()).append(" frames) ");
			
			setText(sb.toString());
			
			// A user click both records the dimension and calls refresh so the index spinners
			// follow the new length.
			addActionListener(e -> {
				if(isSelected()) {
					dimensions_[vnum_] = ncdim_;
					refresh();
				}
			});
		}
		
		NcDimension getDimension() { return ncdim_; }
		
		/**
		 * Programmatic selection records the dimension without refreshing, which lets
		 * makeSlicePanel set the initial choice before the spinners exist; deselection leaves
		 * dimensions_ unchanged.
		 */
		@Override
		public void setSelected(boolean selected) {
			if(selected)
				dimensions_[vnum_] = ncdim_;
			super.setSelected(selected);
		}
	}
}
