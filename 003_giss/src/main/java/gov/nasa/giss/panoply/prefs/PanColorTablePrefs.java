/*
 * Keeps one shared list of color table names, each with a favorite flag, built lazily from the
 * application's color table resource list and kept in step with it by a list listener. Every
 * public accessor first builds the list if it is still null, so callers need no setup call, and
 * reset rebuilds it with every table a favorite again. Saved settings arrive through
 * initColorTableFromElement, which parses a ctable element and passes its flag to setFavorite.
 * Each flag change made through setFavorite, and each table added to the resource list, is
 * announced to registered PanFavoritesListener objects through fireStatusChanged.
 */
package gov.nasa.giss.panoply.prefs;

import gov.nasa.giss.graphics.ColorTableResourceList;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanColorTablePrefs
{
    private static final Logger LOGGER = LoggerFactory.getLogger(
    MethodHandles.lookup().lookupClass() );

    /**
     * Holder class: the JVM creates INSTANCE only when getSharedInstance first touches this class,
     * so construction is lazy and happens once even with concurrent callers.
     */
    static private class Singleton {
        private static final PanColorTablePrefs INSTANCE = new PanColorTablePrefs();
    }

    static public PanColorTablePrefs getSharedInstance() {
        return Singleton.INSTANCE;
    }

///////////////////////////////////////////////////////////////////////
//
//  VARIABLES
//
///////////////////////////////////////////////////////////////////////

    private ArrayList<PanColorTableInfo> ctinfo_;
    /**
     * Set the first time initList registers its resource-list listener; it keeps reset from
     * stacking a second listener, so each added table is inserted and announced only once.
     */
    private boolean listening_ = false;


///////////////////////////////////////////////////////////////////////
//
//  CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////

    /**
        Private no-arg constructor;
        Part of Singleton implementation.
    */
    private PanColorTablePrefs()
    {
    }

    private final void initList() 
    {
        // The list follows the color table resource list order, and every table starts as a
        // favorite. Tables added to the resource list later (from the user's folder or the
        // session) join the list at the same index, also as favorites.
        ColorTableResourceList reslist = PanUtils.getColorTableResourceList();
        ctinfo_ = new ArrayList<PanColorTableInfo>(reslist.getSize());
        for (int i = 0; i < reslist.getSize(); i++) {
            ctinfo_.add(new PanColorTableInfo(reslist.getName(i), true));
        }
        if (!listening_) {
            listening_ = true;
            // The listener reads the ctinfo_ field on each event, so after reset it updates the
            // rebuilt list rather than the one that existed when it was registered.
            reslist.addListDataListener(new ResourceListDataListener() {
                @Override
                public void intervalAdded(ResourceListDataEvent e) {
                    for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                        PanColorTableInfo info = new PanColorTableInfo(reslist.getName(i), true);
                        // Inserting at i keeps positions aligned with the resource list: with
                        // tables A,B,C and an event for 1..1 that adds D, this list becomes
                        // A,D,B,C.
                        ctinfo_.add(i, info);
                        fireStatusChanged(info);
                    }
                }
                @Override
                public void intervalRemoved(ResourceListDataEvent e) {
                    // Removal runs from index1 down to index0 so that earlier removals do not
                    // shift the positions still to be removed; removed tables fire no event.
                    for (int i = e.getIndex1(); i >= e.getIndex0(); i--) {
                        ctinfo_.remove(i);
                    }
                }
                @Override
                public void contentsChanged(ResourceListDataEvent e) { }
            });
        }
    }

    public void reset() {
        // Rereads the current resource list, so flags loaded earlier are lost and every table is a
        // favorite again.
        ctinfo_ = null;
        initList();
    }

///////////////////////////////////////////////////////////////////////
//
//  ACCESSORS
//
///////////////////////////////////////////////////////////////////////

	/**
        Debugging method:  print registered list to stdout
    */
    public void printList() {
        if (ctinfo_ == null) {
            initList();
        }
        for (PanColorTableInfo item : ctinfo_) {
            System.out.println(item.getName());
        }
    }

    public PanColorTableInfo[] getInfoArray() {
        if (ctinfo_ == null) {
            initList();
        }
        // A new array on each call, but it holds the same info objects as the list, so changing
        // one through it alters this class's state without firing an event.
        return ctinfo_.toArray(new PanColorTableInfo[0]);
    }

    public String[] getAllNames() {
        if (ctinfo_ == null) {
            initList();
        }

        ArrayList<String> v = new ArrayList<String>(ctinfo_.size());
        for (PanColorTableInfo item : ctinfo_) {
            v.add(item.getName());
        }
        return v.toArray(new String[0]);
    }

    public String[] getFavorites() {
        if (ctinfo_ == null) {
            initList();
        }
        ArrayList<String> v = new ArrayList<String>(ctinfo_.size());
        for (PanColorTableInfo item : ctinfo_) {
            if (item.isFavorite()) { 
                v.add(item.getName());
            }
        }
        return v.toArray(new String[0]);
    }

///////////////////////////////////////////////////////////////////////
//
//  CONTENT MANAGEMENT
//
///////////////////////////////////////////////////////////////////////

    void initColorTableFromElement (Element elem) {
        // Applies one saved ctable element; the element name must match exactly, and a missing or
        // empty name attribute makes the call a silent no-op.
        String elemName = elem.getName();
        if (!elemName.equals("ctable")) {
            LOGGER.warn("Does not appear to be a ctable element: {}",elemName);
            return;
        }

        Attribute nameA = elem.getAttribute("name");
        if (nameA == null) { return; }
        String lname = nameA.getValue();
        if (lname == null  ||  lname.isEmpty()) { return; }
        String isFavorite = "true";

        // The favorite attribute wins; visible is read only when favorite is absent, and with
        // neither attribute the table stays a favorite.
        Attribute faveA = elem.getAttribute("favorite");
        if (faveA == null) {
            faveA = elem.getAttribute("visible");
        }
        if (faveA != null) {
            isFavorite = faveA.getValue();
            if (isFavorite == null) { isFavorite = "true"; }
        }

        // The string goes through Boolean.valueOf, so only a case-insensitive "true" gives a
        // favorite; "yes" or "1" clears it, and a name not in the list changes nothing.
        setFavorite(lname, isFavorite);
    }

    /**
        @param pname The name of the color table
    	@return whether the given color table is marked as a favorite
    */
    public boolean isFavorite(String pname) {
        // Name matching ignores case and uses the first hit; an unknown or null name reports false
        // rather than failing.
        if (ctinfo_ == null) {
            initList();
        }

        for (PanColorTableInfo item : ctinfo_) {
            if (item.getName().equalsIgnoreCase(pname)) {
                return item.isFavorite();
            }
        }
        return false;
    }

	/**
        Sets whether the given color table is marked as a favorite.
    
        @param pname The name of the color table
        @param value "true" if the color table should be a favorite
    */
    public void setFavorite(String pname, String value) 
    {
        // Boolean.valueOf yields false for null or for any text other than "true" in any letter
        // case.
        setFavorite(pname, Boolean.valueOf(value).booleanValue());
    }

    public void setFavorite(String pname, boolean favorite) {

        // Names beginning with "equirect" can not be changed
        if (pname.toLowerCase().indexOf("equirect") == 0) return;

        // Set favorite status
        PanColorTableInfo info = getInfo(pname);
        // A null pname fails earlier on toLowerCase; unknown names are ignored without an event,
        // and for a known name the event fires even when the flag already had that value.
        if (info != null) {
            info.setFavorite(favorite);
            fireStatusChanged (info);
        }
    }

    /**
        Private helper function: 
        Returns info for the named color table
    */
    private PanColorTableInfo getInfo(String ctname) {
        if (ctinfo_ == null) {
            initList();
        }

        for (PanColorTableInfo item : ctinfo_) {
            if (item.getName().equalsIgnoreCase(ctname)) {
                return item;
            }
        }
        return null;
    }


///////////////////////////////////////////////////////////////////////
//
//  LISTENERS
//
///////////////////////////////////////////////////////////////////////

    private final EventListenerList listenerList_ = new EventListenerList();

    /**
        Adds a favorites listener.
     */
    public void addFavoritesListener(PanFavoritesListener listener) 
    {
        synchronized(this) {
            listenerList_.add(PanFavoritesListener.class, listener);
        }
    }

    /**
        Removes a favorites listener.
     */
    public void removeFavoritesListener(PanFavoritesListener listener) 
    {
        synchronized (this) {
            listenerList_.remove(PanFavoritesListener.class, listener);
        }
    }

    /**
        Removes all favorites listeners.
     */
    public void removeFavoritesListeners() 
    {
        synchronized (this) {
            // getListeners returns a copy, so removing entries while looping over it does not
            // disturb the loop, and the nested synchronized call re-enters the monitor this thread
            // already holds.
            PanFavoritesListener[] listeners = listenerList_.getListeners(PanFavoritesListener.class);
            for (PanFavoritesListener listener : listeners) {
                removeFavoritesListener(listener);
            }
        }
    }

    /**
        Fires a Favorite Changed event
     */
    protected void fireStatusChanged(PanColorTableInfo item) 
    {
        // One event object is shared by every listener; listeners run on the caller's thread while
        // this object's monitor is held, and the loop runs over a copied array, so a listener can
        // remove itself without disturbing it.
        PanFavoritesEvent e = new PanFavoritesEvent(item);

        synchronized(this) {
            PanFavoritesListener[] listeners = listenerList_.getListeners(PanFavoritesListener.class);
            for (PanFavoritesListener listener : listeners) { 
                listener.statusChanged(e); 
            }
        }
    }

}
