package gov.nasa.giss.map.overlay;

import gov.nasa.giss.util.ResourceListEntry;

/**
 * An entry of the map overlay resource list.
 */
public class OverlayResourceListEntry extends ResourceListEntry
{
	// Methods ~~~~~~~~~~~~~~~~~~~~

	/** Constructor. The object is the MapOverlay read from the link, or null. */
	public OverlayResourceListEntry(ResourceListEntry.LocType loctype, Object link, Object overlay)
	{
		super(loctype, link, overlay);
	}

}
