/*
 * Shows a ResourceList's entry names as a Swing list model; it keeps no copy, asking the list for
 * size and names each time, and forwards each list event with the same inclusive index range.
 */
package gov.nasa.giss.util;

import javax.swing.AbstractListModel;

/**
 * The names of a ResourceList's entries as a list model, which follows the changes of the list.
 */
public class ResourceListModel extends AbstractListModel<String> implements ResourceListDataListener
{
	private final ResourceList list_;

	public ResourceListModel(ResourceList list)
	{
		list_ = list;
		// Entries added before this point are counted by getSize but were never announced as
		// added.
		list_.addListDataListener(this);
	}

	@Override
	public int getSize()
	{
		return list_.getSize();
	}

	@Override
	public String getElementAt(int index)
	{
		return list_.getName(index);
	}

	@Override
	public void contentsChanged(ResourceListDataEvent e)
	{
		fireContentsChanged(this, e.getIndex0(), e.getIndex1());
	}

	@Override
	public void intervalAdded(ResourceListDataEvent e)
	{
		fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
	}

	@Override
	public void intervalRemoved(ResourceListDataEvent e)
	{
		fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
	}
}
