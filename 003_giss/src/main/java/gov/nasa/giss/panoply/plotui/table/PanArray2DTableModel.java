/*
 * Shows a 2D slice as a grid, with columns on the X axis and rows on the Y axis. Headers are axis
 * values in PFORMAT_7G, or 1-based indices when showCellIndex_ is set. The flip flags reverse the
 * row or column index. Errors give zero counts, "" labels and "ERR" cells.
 */
package gov.nasa.giss.panoply.plotui.table;

import gov.nasa.giss.data.nc.array.NcArray2D;
import gov.nasa.giss.text.PrintfFormat;

/**
* TableModel to display values from a 2D data slice.
*/
public class PanArray2DTableModel
extends PanArrayTableModel
{
protected NcArray2D array_;

/**
* Create a new PanArray2DTableModel for the given
* NcArray2D
*/
public PanArray2DTableModel(NcArray2D array)
{
	array_ = array;
}

public int getColumnCount()
{
	// If the axis length cannot be read, the count is zero, which gives an empty table.
	try { return array_.getXAxis().getLength(); }
	catch(Exception exc) { return 0; }
}

public int getRowCount()
{
	try { return array_.getYAxis().getLength(); }
	catch(Exception exc) { return 0; }
}

public Class<String> getColumnClass(int col)
{
	return String.class;
}

public String getColumnName(int col)
{
	try {
		int colx = flippedLR_ ? getColumnCount() - 1 - col : col;
		if(showCellIndex_) return Integer.toString(colx + 1);
		double val = array_.getXAxis().valueAt(colx);
		return PrintfFormat.PFORMAT_7G.sprintg(val);
	} catch (Exception exc) { return ""; }
}

public String getRowName(int row)
{
	try {
		int rowx = flippedBT_ ? getRowCount() - 1 - row : row;
		if(showCellIndex_) return Integer.toString(rowx + 1);
		double val = array_.getYAxis().valueAt(rowx);
		return PrintfFormat.PFORMAT_7G.sprintg(val);
	} catch (Exception exc) { return ""; }
}

public Object getValueAt(int row, int col)
{
	try {
		int rowx = flippedBT_ ? getRowCount() - 1 - row : row;
		int colx = flippedLR_ ? getColumnCount() - 1 - col : col;
		// valueAt takes the x (column) index first, then the y (row) index.
		return valFormatter_.sprintf(Double.valueOf(array_.valueAt(colx, rowx)));
	} catch(Exception ignore) { return "ERR"; }
}



/**
 * Fires only a data change, since column headers do not depend on the row order; setFlipLR also
 * fires a structure change so the headers are rebuilt.
 */
public void setFlipBT(boolean flipped)
{
	flippedBT_ = flipped;
	fireTableDataChanged();
}




public void setFlipLR(boolean flipped)
{
	flippedLR_ = flipped;
	fireTableDataChanged();
	fireTableStructureChanged();
}
}
