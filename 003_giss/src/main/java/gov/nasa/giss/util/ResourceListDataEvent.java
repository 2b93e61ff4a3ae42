package gov.nasa.giss.util;

import java.util.EventObject;

/**
 * Event describing a change to a range of entries in a ResourceList. Both indexes are inclusive.
 */
public class ResourceListDataEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int index0_;
	private final int index1_;


	public ResourceListDataEvent(ResourceList source, int index0, int index1)
	{
		super(source);
		index0_ = index0;
		index1_ = index1;
	}


	public int getIndex0() { return index0_; }

	public int getIndex1() { return index1_; }
}
