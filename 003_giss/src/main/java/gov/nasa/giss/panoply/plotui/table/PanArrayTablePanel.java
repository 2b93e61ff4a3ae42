/*
 * Shows one of the PanData's arrays at a time in a GissTable, with row names in a separate JTable
 * placed as the scroll pane's row header. rebuild lists the arrays and calls showArray, which
 * picks a model by the array's class through createModel, gives it the current checkbox and format
 * settings, and swaps it in. updateRowHeader must run after anything that changes row order or
 * names, because the header holds a copy of those names. As a data listener, the panel makes the
 * model refire its values on the event thread; dispose removes that listener.
 */
package gov.nasa.giss.panoply.plotui.table;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArray1D;
import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereCAMSE;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.data.PanDataEvent;
import gov.nasa.giss.panoply.data.PanDataListener;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.ui.table.GissTable;
import gov.nasa.giss.ui.table.RowHeaderRenderer;
import gov.nasa.giss.ui.table.TableRowHeaderModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The plot window's table tab: the values of one array's current slice in a spreadsheet-like
 * table, with the axis values (or cell indices) as column and row headers. The table follows the
 * slice the plot shows. Rows and columns can be flipped and the value format changed.
 */
public class PanArrayTablePanel extends JPanel implements PanDataListener
{
	private final PanData data_;

	private final JComboBox<String> arrayBox_ = new JComboBox<String>();
	private final JCheckBox flipBTBox_ = new JCheckBox("Flip rows");
	private final JCheckBox flipLRBox_ = new JCheckBox("Flip columns");
	private final JCheckBox indexBox_ = new JCheckBox("Show indices");
	private final JTextField formatField_ = new JTextField(PanArrayTableModel.DEFAULT_FORMAT, 6);
	private final JScrollPane scrollPane_ = new JScrollPane();
	/**
	 * Holds an empty DefaultTableModel until showArray installs a PanArrayTableModel.
	 */
	private final GissTable table_ = new GissTable(new javax.swing.table.DefaultTableModel());
	private final JTable rowHeader_ = new JTable();
	private final JLabel noTable_ = new JLabel("", JLabel.CENTER);

	/**
	 * Null when the shown array has no table model; every listener and updateRowHeader check for
	 * this before using it.
	 */
	private PanArrayTableModel model_;
	private int arrayIndex_;
	/**
	 * The last accepted format: it is given to each new model and put back in the field when a
	 * typed format is refused.
	 */
	private String lastFormat_ = PanArrayTableModel.DEFAULT_FORMAT;

	public PanArrayTablePanel(PanData data)
	{
		data_ = data;
		setName("array-table");
		setLayout(new BorderLayout());

		table_.setName("array-table-values");
		table_.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table_.getTableHeader().setReorderingAllowed(false);
		table_.setCellSelectionEnabled(true);
		rowHeader_.setName("array-table-rows");
		rowHeader_.setFocusable(false);
		rowHeader_.setRowSelectionAllowed(false);
		rowHeader_.setDefaultRenderer(String.class, new RowHeaderRenderer(rowHeader_));
		scrollPane_.setViewportView(table_);

		arrayBox_.setName("array-table-array");
		flipBTBox_.setName("array-table-flip-rows");
		flipLRBox_.setName("array-table-flip-columns");
		indexBox_.setName("array-table-indices");
		formatField_.setName("array-table-format");
		formatField_.setMaximumSize(formatField_.getPreferredSize());

		Box top = Box.createHorizontalBox();
		top.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		top.add(arrayBox_);
		top.add(Box.createHorizontalStrut(8));
		top.add(flipBTBox_);
		top.add(flipLRBox_);
		top.add(indexBox_);
		top.add(Box.createHorizontalStrut(8));
		top.add(new JLabel("Format: "));
		top.add(formatField_);
		top.add(Box.createHorizontalGlue());
		add(top, BorderLayout.NORTH);
		add(scrollPane_, BorderLayout.CENTER);

		// Runs before the listeners below are added, so filling the combo box here does not also
		// reach showArray through its action listener.
		rebuild();

		arrayBox_.addActionListener(e ->
		{
			int i = arrayBox_.getSelectedIndex();
			// The box reports -1 while rebuild empties it, and the arrayIndex_ check skips
			// rebuilding the model for the array already shown.
			if (i >= 0 && i != arrayIndex_) showArray(i);
		});
		flipBTBox_.addActionListener(e ->
		{
			if (model_ != null) model_.setFlipBT(flipBTBox_.isSelected());
			// Flipping rows reorders the row names, so the header is rebuilt; flipping columns
			// leaves the rows alone and needs no rebuild.
			updateRowHeader();
		});
		flipLRBox_.addActionListener(e ->
		{
			if (model_ != null) model_.setFlipLR(flipLRBox_.isSelected());
		});
		indexBox_.addActionListener(e ->
		{
			if (model_ != null) model_.setShowCellIndex(indexBox_.isSelected());
			updateRowHeader();
		});
		formatField_.addActionListener(e -> formatTyped());
		formatField_.addFocusListener(new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusLost(java.awt.event.FocusEvent e)
			{
				formatTyped();
			}
		});

		data_.addDataListener(this);
	}

	/** Lists the plot's arrays again, e.g. after a second array was added, and shows the first. */
	public final void rebuild()
	{
		arrayBox_.removeAllItems();
		for (int i = 0; i < data_.getArrayCount(); i++)
		{
			arrayBox_.addItem("Array " + (i + 1) + ": " + data_.getArray(i).getShortName());
		}
		arrayBox_.setVisible(data_.getArrayCount() > 1);
		showArray(0);
	}

	private void showArray(int i)
	{
		arrayIndex_ = i;
		model_ = createModel(data_.getArray(i));
		if (model_ == null)
		{
			noTable_.setText("No table view for this kind of array.");
			scrollPane_.setViewportView(noTable_);
			scrollPane_.setRowHeaderView(null);
			return;
		}
		// The new model takes the current settings before setModel, so the table first reads it in
		// its final state.
		model_.setFlipBT(flipBTBox_.isSelected());
		model_.setFlipLR(flipLRBox_.isSelected());
		model_.setShowCellIndex(indexBox_.isSelected());
		model_.setValueFormat(lastFormat_);
		table_.setModel(model_);
		scrollPane_.setViewportView(table_);
		updateRowHeader();
	}

	/** The table model that fits the kind of array, or null if there is none. */
	private static PanArrayTableModel createModel(NcArray ncarray)
	{
		if (ncarray instanceof NcArray1D)
			return new PanArray1DTableModel((NcArray1D) ncarray, PanArray1DTableModel.Direction.VERTICAL);
		if (ncarray instanceof NcArrayLonLatReduced)
			return new PanArrayLLReducedTableModel(ncarray);
		if (ncarray instanceof NcArrayLonLatCubedSphereCAMSE)
			return new PanArrayCubedSphereCAMSETableModel(ncarray);
		if (ncarray instanceof NcArray2D)
			return new PanArray2DTableModel((NcArray2D) ncarray);
		return null;
	}

	private void updateRowHeader()
	{
		if (model_ == null) return;
		rowHeader_.setModel(new TableRowHeaderModel(model_.getRowNames()));
		rowHeader_.setRowHeight(table_.getRowHeight());
		// The header is at least 40 pixels wide, with 16 pixels of padding per name; a name 60
		// pixels wide gives 76.
		int w = 40;
		java.awt.FontMetrics fm = rowHeader_.getFontMetrics(rowHeader_.getFont());
		int n = model_.getRowCount();
		// The widest name is at one of the ends or, for index names, the last.
		for (int r : new int[] {0, n - 1, n / 2})
		{
			// The range check covers small tables: with n = 0 every candidate is out of range and
			// the width stays 40; with n = 1 all three are row 0.
			if (r >= 0 && r < n) w = Math.max(w, fm.stringWidth(model_.getRowName(r)) + 16);
		}
		// Only the width is set here; the scroll pane aligns the header's rows with the table's.
		rowHeader_.setPreferredScrollableViewportSize(new Dimension(w, 0));
		scrollPane_.setRowHeaderView(rowHeader_);
	}

	private void formatTyped()
	{
		if (model_ == null) return;
		String s = formatField_.getText().trim();
		// Skipping unchanged text stops the focus loss that follows Enter from applying the same
		// format a second time.
		if (s.equals(lastFormat_)) return;
		try
		{
			// A format that can't write a number is refused and the old one stays.
			new PrintfFormat(s).sprintg(1.0);
			// Reached only if the trial sprintg call above succeeded, so a refused format leaves
			// both the model and lastFormat_ unchanged.
			model_.setValueFormat(s);
			lastFormat_ = s;
		}
		catch (RuntimeException exc)
		{
			Toolkit.getDefaultToolkit().beep();
			formatField_.setText(lastFormat_);
		}
	}

	@Override
	public void dataChanged(PanDataEvent e)
	{
		// Data events may come from another thread; Swing models must be changed on the event
		// thread, so the call reposts itself there and returns.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> dataChanged(e));
			return;
		}
		// Only the values are refired: the columns and the row header stay as they are.
		if (model_ != null) model_.fireTableDataChanged();
	}

	/** Stops following the data; called when the plot window closes. */
	public void dispose()
	{
		// Without this the PanData keeps a reference to the panel and keeps calling dataChanged
		// after the window closes.
		data_.removeDataListener(this);
	}
}
