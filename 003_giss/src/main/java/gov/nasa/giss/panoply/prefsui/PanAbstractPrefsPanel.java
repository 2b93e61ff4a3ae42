package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.panoply.prefs.PanPreferences;

import javax.swing.JPanel;

/**
 * Base of the panels of the Preferences window. Each panel loads its controls from the shared
 * preferences in refresh(), with refreshing_ set so that its listeners store nothing meanwhile,
 * and stores a control's value under its key when the user changes it.
 */
public abstract class PanAbstractPrefsPanel extends JPanel
{
    protected final PanPreferences prefs_ = PanPreferences.getSharedInstance();

    protected boolean refreshing_ = false;

    /** Sets every control from the current preferences. */
    public abstract void refresh();
}
