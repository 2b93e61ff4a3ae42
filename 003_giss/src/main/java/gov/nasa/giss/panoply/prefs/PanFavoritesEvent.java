package gov.nasa.giss.panoply.prefs;

import java.util.EventObject;

/**
 * Tells that the favorite flag of one item changed; the source is the item's info object
 * (PanColorTableInfo or PanProjectionInfo).
 */
public class PanFavoritesEvent extends EventObject
{
    public PanFavoritesEvent(Object item)
    {
        super(item);
    }
}
