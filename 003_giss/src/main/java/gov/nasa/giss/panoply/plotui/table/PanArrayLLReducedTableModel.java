/*
 * Lists the points of a reduced lon-lat slice, one per row, with lon, lat and value in three fixed
 * columns. Rows are labelled with the 1-based array index, and the bottom-top flip reverses the
 * row order. A left-right flip has no effect.
 */
package gov.nasa.giss.panoply.plotui.table;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLatReduced;

/**
* TableModel to display values from a reduced lon-lat data slice.
*/
public class PanArrayLLReducedTableModel
extends PanArrayTableModel
{
protected NcArrayLonLatReduced array_;

/**
* Create a new PanArrayLLReducedTableModel for the given
* NcArray, which must be an NcArrayLonLatReduced
*/
public PanArrayLLReducedTableModel(NcArray array)
{
	if(! (array instanceof NcArrayLonLatReduced))
		throw new IllegalArgumentException("NcArray is not NcArrayLonLatReduced.");
	array_ = (NcArrayLonLatReduced)array;
}

public int getColumnCount()
{
	return 3;
}

public int getRowCount()
{
	// The row count is the array length, or zero if it cannot be read.
	try { return array_.getLength(); }
	catch(Exception exc) { return 0; }
}

public Class<String> getColumnClass(int col)
{
	return String.class;
}

public String getColumnName(int col)
{
	switch(col) {
	case 0: return "Lon";
	case 1: return "Lat";
	case 2: return "Value";
	}
	return "";
}

public String getRowName(int row)
{
	// With length 10 flipped, row 0 reads index 9 and is labelled "10".
	int rowx = flippedBT_ ? array_.getLength() - 1 - row :  row;
	return Integer.toString(rowx + 1);
}

public Object getValueAt(int row, int col)
{
	int rowx = flippedBT_ ? array_.getLength() - 1 - row :  row;
	switch(col) {
	// Lon, lat and value all go through the same value formatter.
	case 0: return valFormatter_.sprintf(Double.valueOf(array_.getReducedLongitudeAt(rowx)));
	case 1: return valFormatter_.sprintf(Double.valueOf(array_.getReducedLatitudeAt(rowx)));
	case 2: return valFormatter_.sprintf(Double.valueOf(array_.valueAt(rowx)));
	}
	return "ERR";
}





public void setFlipBT(boolean flipped)
{
	flippedBT_ = flipped;
	fireTableDataChanged();
}




/**
 * The columns are fixed, so a left-right flip changes nothing.
 */
public void setFlipLR(boolean flipped)
{
	// No-op
}
}
