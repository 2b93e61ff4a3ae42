package gov.nasa.giss.panoply.prefs;

import java.util.EventListener;

/**
 * Listener for changes of favorite flags in PanColorTablePrefs and PanProjectionPrefs.
 */
public interface PanFavoritesListener extends EventListener
{
    void statusChanged(PanFavoritesEvent e);
}
