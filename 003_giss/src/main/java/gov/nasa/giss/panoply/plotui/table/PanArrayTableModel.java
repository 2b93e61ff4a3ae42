package gov.nasa.giss.panoply.plotui.table;

import gov.nasa.giss.text.PrintfFormat;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the TableModels that display the values of an array's current slice. Subclasses say how
 * the slice maps onto rows and columns and name the rows, which the table shows in a row header.
 * The display can be flipped top to bottom and left to right, the headers can show 1-based cell
 * indices instead of axis values, and the values are written with a printf-style format.
 */
public abstract class PanArrayTableModel extends AbstractTableModel
{
	/** The default value format: seven significant digits. */
	public static final String DEFAULT_FORMAT = "%.7G";

	protected boolean flippedBT_;
	protected boolean flippedLR_;
	protected boolean showCellIndex_;
	protected PrintfFormat valFormatter_ = new PrintfFormat(DEFAULT_FORMAT);

	/** Returns the text shown in the row header for a row. */
	public abstract String getRowName(int row);

	/** Shows the rows in reverse (bottom to top) order. */
	public abstract void setFlipBT(boolean flipped);

	/** Shows the columns in reverse (right to left) order. */
	public abstract void setFlipLR(boolean flipped);

	/** Names the rows and columns by 1-based cell index rather than by axis value. */
	public void setShowCellIndex(boolean b)
	{
		showCellIndex_ = b;
		fireTableStructureChanged();
	}

	/**
	 * Sets the printf-style format of the values, e.g. "%.3f". A pattern PrintfFormat refuses
	 * throws IllegalArgumentException and leaves the old format in place.
	 */
	public void setValueFormat(String format)
	{
		valFormatter_ = new PrintfFormat(format);
		fireTableDataChanged();
	}

	/** Returns the names of all rows, in display order. */
	public String[] getRowNames()
	{
		int n = getRowCount();
		String[] names = new String[n];
		for (int i = 0; i < n; i++)
		{
			names[i] = getRowName(i);
		}
		return names;
	}
}
