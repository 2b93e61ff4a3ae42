package gov.nasa.giss.util;

import java.util.EventListener;

/**
 * Listener for changes to the contents of a ResourceList.
 */
public interface ResourceListDataListener extends EventListener
{
	/** Sent when entries in the range index0 to index1 have changed. */
	public void contentsChanged(ResourceListDataEvent e);

	/** Sent after entries were inserted in the range index0 to index1. */
	public void intervalAdded(ResourceListDataEvent e);

	/** Sent after entries were removed from the range index0 to index1. */
	public void intervalRemoved(ResourceListDataEvent e);
}
