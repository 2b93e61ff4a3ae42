/*
 * Lists the corners of a CAM-SE cubed-sphere slice, one per row, in three fixed columns for lon,
 * lat and value. Rows are labelled with their 1-based corner index. Only the bottom-top flip
 * applies, and it reverses the row order.
 */
package gov.nasa.giss.panoply.plotui.table;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.array.NcArrayLonLatCubedSphereCAMSE;

/**
* TableModel to display values from a CAM-SE cubed sphere data slice.
*/
public class PanArrayCubedSphereCAMSETableModel
extends PanArrayTableModel
{
protected NcArrayLonLatCubedSphereCAMSE array_;

/**
* Create a new PanArrayCubedSphereCAMSETableModel for the given
* NcArray, which must be an NcArrayLonLatCubedSphereCAMSE
*/
public PanArrayCubedSphereCAMSETableModel(NcArray array)
{
	// The wrong array type is rejected here, so later methods can use array_ directly.
	if(! (array instanceof NcArrayLonLatCubedSphereCAMSE))
		throw new IllegalArgumentException("NcArray is not NcArrayLonLatCubedSphereCAMSE.");
	array_ = (NcArrayLonLatCubedSphereCAMSE)array;
}

public int getColumnCount()
{
	return 3;
}

public int getRowCount()
{
	// If the corner count cannot be read, the table has no rows.
	try { return array_.getNumCorners(); }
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
	// The label follows the flipped index, so each row keeps its own number: with 4 rows flipped,
	// row 0 shows "4".
	int rowx = flippedBT_ ? getRowCount() - 1 - row :  row;
	return Integer.toString(rowx + 1);
}

public Object getValueAt(int row, int col)
{
	int rowx = flippedBT_ ? getRowCount() - 1 - row :  row;
	switch(col) {
	case 0: return valFormatter_.sprintf(Double.valueOf(array_.getCornerLongitudeAt(rowx)));
	case 1: return valFormatter_.sprintf(Double.valueOf(array_.getCornerLatitudeAt(rowx)));
	case 2: return valFormatter_.sprintf(Double.valueOf(array_.valueAt(rowx)));
	}
	// A column outside 0..2 gives "ERR".
	return "ERR";
}





public void setFlipBT(boolean flipped)
{
	flippedBT_ = flipped;
	fireTableDataChanged();
}




/**
 * The three columns are fixed, so there is nothing to flip left to right.
 */
public void setFlipLR(boolean flipped)
{
	// No-op
}
}
