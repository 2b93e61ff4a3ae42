/*
 * Shows a dimension's formatted coordinate values as combo box choices; size and items are read
 * from the dimension on each call, and only the selection is stored.
 */
package gov.nasa.giss.data.nc.ui;

import gov.nasa.giss.data.nc.NcDimension;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The formatted coordinate values of a dimension, as the choices of a combo box.
 */
public class NcDimensionListModel extends AbstractListModel<String> implements ComboBoxModel<String> {

	private static final long serialVersionUID = 1L;

	private final NcDimension ncdim_;
	/**
	 * Null until set, and may hold any object, not only a listed value.
	 */
	private Object selected_;

	public NcDimensionListModel(NcDimension ncdim) {
		ncdim_ = ncdim;
	}

	@Override
	public int getSize() {
		return ncdim_.getLength();
	}

	@Override
	public String getElementAt(int index) {
		return ncdim_.formattedValueAt(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		selected_ = item;
		// The -1 range tells combo box listeners that the selection changed rather than the items.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return selected_;
	}
}
