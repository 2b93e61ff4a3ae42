package gov.nasa.giss.panoply.action.dialog;

import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.util.PanCreatePlotOption;
import gov.nasa.giss.panoply.util.PanPlotSize;
import gov.nasa.giss.panoply.util.PanPlotType;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

import ucar.nc2.dataset.VariableDS;

/**
 * Modal dialog that asks which kind of plot to make of a variable, among the kinds its dimensions
 * allow, along which dimensions (for the general 2D and line kinds) and at which size. The
 * choices come back keyed by PanCreatePlotOption.
 */
public class PanCreatePlotDialog extends JDialog
{
	/** A dimension of the variable as a choice of axis. */
	private static final class DimChoice
	{
		final int index_;
		final String label_;

		DimChoice(int index, String label)
		{
			index_ = index;
			label_ = label;
		}

		@Override
		public String toString()
		{
			return label_;
		}
	}

	private final NcVariable ncvar_;
	private final PanPlotType[] types_;
	private final JRadioButton[] typeButtons_;
	private final JComboBox<DimChoice> axis1Combo_;
	private final JComboBox<DimChoice> axis2Combo_;
	private final JLabel axis1Label_;
	private final JLabel axis2Label_;
	private final JComboBox<PanPlotSize> sizeCombo_;

	private boolean success_;


	/**
	 * @param owner the window the dialog belongs to
	 * @param ncvar the variable to plot
	 * @param types the kinds of plot the variable allows, best first (at least one)
	 */
	public PanCreatePlotDialog(Frame owner, NcVariable ncvar, PanPlotType[] types)
	{
		super(owner, "Create Plot", true);
		ncvar_ = ncvar;
		types_ = types;
		typeButtons_ = new JRadioButton[types.length];

		VariableDS varDS = (VariableDS) ncvar.getObject();
		int[] shape = varDS.getShape();
		axis1Combo_ = new JComboBox<>();
		axis2Combo_ = new JComboBox<>();
		for (int i = 0; i < shape.length; i++)
		{
			if (shape[i] < 2) continue;
			DimChoice dc = new DimChoice(i, varDS.getDimension(i).getShortName() + " (" + shape[i] + ")");
			axis1Combo_.addItem(dc);
			axis2Combo_.addItem(dc);
		}
		axis1Combo_.setName("axis-1");
		axis2Combo_.setName("axis-2");
		axis1Label_ = new JLabel("Horizontal axis:");
		axis2Label_ = new JLabel("Vertical axis:");

		sizeCombo_ = new JComboBox<>();
		sizeCombo_.setName("plot-size");
		int factor = PanPreferences.getSharedInstance().getInt("plot:size.factor");
		for (PanPlotSize ps : PanPlotSize.values())
		{
			if (ps.getActionID() == null && ps.getSizeFactor() != factor) continue;
			if (!PanPlotSize.fitsDisplay(ps.getSizeFactor()) && ps.getSizeFactor() != factor) continue;
			sizeCombo_.addItem(ps);
			if (ps.getSizeFactor() == factor) sizeCombo_.setSelectedItem(ps);
		}

		createLayout();
		typeChanged();
	}

	private final void createLayout()
	{
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		String lname = ncvar_.getLongName();
		String head = "Create a plot of \u201C" + ncvar_.getName() + "\u201D";
		if (lname != null && !lname.isEmpty() && !lname.equals(ncvar_.getName())) head += " (" + lname + ")";
		content.add(new JLabel(head), BorderLayout.NORTH);

		JPanel center = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 0, 2, 0);

		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < types_.length; i++)
		{
			JRadioButton rb = new JRadioButton(types_[i].getDescription());
			rb.setName(types_[i].name());
			rb.setSelected(i == 0);
			rb.addActionListener(e -> typeChanged());
			group.add(rb);
			typeButtons_[i] = rb;
			gbc.gridy = i;
			center.add(rb, gbc);
		}

		gbc.gridwidth = 1;
		addRow(center, gbc, 8, axis1Label_, axis1Combo_);
		addRow(center, gbc, 2, axis2Label_, axis2Combo_);
		addRow(center, gbc, 8, new JLabel("Plot size:"), sizeCombo_);
		content.add(center, BorderLayout.CENTER);

		JButton createButton = new JButton("Create");
		createButton.setName("create");
		createButton.addActionListener(e -> create());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("cancel");
		cancelButton.addActionListener(e -> close());
		content.add(PlatformUtils.isMacintosh() ? QuickBox.createRightBox(cancelButton, createButton)
			: QuickBox.createRightBox(createButton, cancelButton), BorderLayout.SOUTH);
		getRootPane().setDefaultButton(createButton);

		getContentPane().add(content);
		pack();

		Rectangle ob = getOwner().getBounds();
		setLocation(ob.x + (ob.width - getWidth()) / 2, ob.y + Math.max(0, (ob.height - getHeight()) / 3));
	}

	/** Adds a label and its combo box as the next row, with a gap of that many pixels above. */
	private static void addRow(JPanel panel, GridBagConstraints gbc, int gap, JLabel label, JComboBox<?> combo)
	{
		gbc.gridy++;
		gbc.insets = new Insets(gap, 0, 2, 8);
		gbc.gridx = 0;
		panel.add(label, gbc);
		gbc.gridx = 1;
		panel.add(combo, gbc);
	}

	/** The axis choices follow the chosen kind: two for the general 2D kind, one for a line. */
	private final void typeChanged()
	{
		PanPlotType type = getSelectedType();
		int[] dims = type.getDefaultDimensions(ncvar_);
		boolean two = (type == PanPlotType.GENERAL_2D);
		boolean one = (type == PanPlotType.LINE);
		axis1Label_.setText(one ? "Along axis:" : "Horizontal axis:");
		axis1Label_.setVisible(one || two);
		axis1Combo_.setVisible(one || two);
		axis2Label_.setVisible(two);
		axis2Combo_.setVisible(two);
		if (dims.length > 0) select(axis1Combo_, dims[0]);
		if (dims.length > 1) select(axis2Combo_, dims[1]);
		pack();
	}

	private static void select(JComboBox<DimChoice> combo, int dim)
	{
		for (int i = 0; i < combo.getItemCount(); i++)
		{
			if (combo.getItemAt(i).index_ == dim) combo.setSelectedIndex(i);
		}
	}

	private PanPlotType getSelectedType()
	{
		for (int i = 0; i < typeButtons_.length; i++)
		{
			if (typeButtons_[i].isSelected()) return types_[i];
		}
		return types_[0];
	}

	private final void create()
	{
		if (getSelectedType() == PanPlotType.GENERAL_2D
			&& axis1Combo_.getSelectedItem() == axis2Combo_.getSelectedItem())
		{
			JOptionPane.showMessageDialog(this, "The horizontal and vertical axes must differ.");
			return;
		}
		success_ = true;
		close();
	}

	private final void close()
	{
		setVisible(false);
		dispose();
	}

	/** True if the user chose Create. */
	public boolean isSuccessful()
	{
		return success_;
	}

	/**
	 * The choices: PLOT_TYPE (PanPlotType), PLOT_SIZE (PanPlotSize), and for a general 2D plot
	 * AXIS_INFO_1 and AXIS_INFO_2 (Integer, the x and y dimensions' positions in the variable),
	 * for a line plot AXIS_INFO_1 (the dimension along the line).
	 */
	public Hashtable<PanCreatePlotOption, Object> getOptions()
	{
		Hashtable<PanCreatePlotOption, Object> options = new Hashtable<>();
		PanPlotType type = getSelectedType();
		options.put(PanCreatePlotOption.PLOT_TYPE, type);
		Object size = sizeCombo_.getSelectedItem();
		if (size != null) options.put(PanCreatePlotOption.PLOT_SIZE, size);
		if (type == PanPlotType.GENERAL_2D || type == PanPlotType.LINE)
		{
			DimChoice d1 = (DimChoice) axis1Combo_.getSelectedItem();
			if (d1 != null) options.put(PanCreatePlotOption.AXIS_INFO_1, Integer.valueOf(d1.index_));
		}
		if (type == PanPlotType.GENERAL_2D)
		{
			DimChoice d2 = (DimChoice) axis2Combo_.getSelectedItem();
			if (d2 != null) options.put(PanCreatePlotOption.AXIS_INFO_2, Integer.valueOf(d2.index_));
		}
		return options;
	}
}
