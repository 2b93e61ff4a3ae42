/*
 * Shows a 1D slice as a table of formatted strings, in one row or in one column depending on
 * direction_. Header labels are axis values, or 1-based indices when showCellIndex_ is set. The
 * flip flags reverse the index mapping, so display position i reads array index getLength()-1-i.
 * Lookup failures give "" for labels and "ERR" for cells instead of throwing.
 */
package gov.nasa.giss.panoply.plotui.table;

import gov.nasa.giss.data.nc.array.NcArray1D;
import gov.nasa.giss.text.PrintfFormat;

/**
* TableModel to display values from a 1D data slice.
*/
public class PanArray1DTableModel
extends PanArrayTableModel
{
public enum Direction { HORIZONTAL, VERTICAL }

protected NcArray1D array_;
protected Direction direction_;	// HORIZONTAL or VERTICAL orientation of data

/**
* Create a new PanArray1DTableModel for the given
* NcArray1D
*/
public PanArray1DTableModel(NcArray1D array, Direction direction)
{
	array_ = array;
	direction_ = direction;
}

public int getColumnCount()
{
	// HORIZONTAL spreads the values across the columns of a single row.
	if(direction_ == Direction.HORIZONTAL) return array_.getLength() ;
	else				return 1;
}

public int getRowCount()
{
	if(direction_ == Direction.HORIZONTAL) return 1;
	else				return array_.getLength();
}

public Class<String> getColumnClass(int col)
{
	return String.class;
}

public String getColumnName(int col)
{
	if(direction_ == Direction.HORIZONTAL)
	{
		try {
			// With length 5 and the flip on, display column 0 reads array index 4.
			int colx = flippedLR_ ? array_.getLength() - 1 - col : col;
			if(showCellIndex_) return Integer.toString(colx + 1);
			double val = array_.getAxis().valueAt(colx);
			double absval = Math.abs(val);
			// Magnitudes strictly between 0.1 and 1e4 use PFORMAT_3; anything else, zero included,
			// uses PFORMAT_3G.
			return (absval > 0.1 && absval < 1e4) ?  PrintfFormat.PFORMAT_3.sprintf(Double.valueOf(val)) : PrintfFormat.PFORMAT_3G.sprintf(Double.valueOf(val));
		} catch (Exception exc) { return ""; }
	}
	else	return "Val";
}

/**
 * Only the vertical layout has row labels; the single horizontal row gets a blank one.
 */
public String getRowName(int row)
{
	if(direction_ == Direction.VERTICAL)
	{
		try {
			int rowx = flippedBT_ ? array_.getLength() - 1 - row : row;
			if(showCellIndex_) return Integer.toString(rowx + 1);
			double val = array_.getAxis().valueAt(rowx);
			double absval = Math.abs(val);
			return (absval > 0.1 && absval < 1e4) ?  PrintfFormat.PFORMAT_3.sprintf(Double.valueOf(val)) : PrintfFormat.PFORMAT_3G.sprintf(Double.valueOf(val));
		} catch (Exception exc) { return ""; }
	}
	else	return "";
}

public Object getValueAt(int row, int col)
{
	if(direction_ == Direction.HORIZONTAL)
	{
		try {
			int colx = flippedLR_ ? array_.getLength() - 1 - col : col;
			return valFormatter_.sprintf(Double.valueOf(array_.valueAt(colx)));
		} catch(Exception ignore) { return "ERR"; }
	}
	else {
		try {
			int rowx = flippedBT_ ? array_.getLength() - 1 - row : row;
			return valFormatter_.sprintf(Double.valueOf(array_.valueAt(rowx)));
		} catch(Exception ignore) { return "ERR"; }
	}
}




public void setFlipBT(boolean flipped)
{
	flippedBT_ = flipped;
	fireTableDataChanged();
	fireTableStructureChanged();
}




/**
 * Column headers depend on the flip, so a structure-changed event makes the table read the names
 * again.
 */
public void setFlipLR(boolean flipped)
{
	flippedLR_ = flipped;
	fireTableDataChanged();
	fireTableStructureChanged();
}
}
