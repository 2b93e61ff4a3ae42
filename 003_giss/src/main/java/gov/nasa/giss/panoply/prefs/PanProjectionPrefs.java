/*
 * Keeps one shared list of map projection names, each with a favorite flag and parameter strings,
 * built lazily from ProjectionFactory on first use. Every accessor builds the list if it is still
 * null, and reset rebuilds it. initProjectionFromElement applies a saved projection element,
 * routing its favorite flag through setFavorite and each paramN attribute through setParam.
 * Favorite changes are announced to registered PanFavoritesListener objects, while parameter
 * changes fire no event.
 */
package gov.nasa.giss.panoply.prefs;

import gov.nasa.giss.map.ProjectionFactory;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanProjectionPrefs
{
    private static final Logger LOGGER = LoggerFactory.getLogger(
    MethodHandles.lookup().lookupClass() );

    /**
     * Holder class: INSTANCE is created once, on the first getSharedInstance call.
     */
    static private class Singleton {
        private static final PanProjectionPrefs INSTANCE = new PanProjectionPrefs();
    }

    static public PanProjectionPrefs getSharedInstance() {
        return Singleton.INSTANCE;
    }

///////////////////////////////////////////////////////////////////////
//
//  VARIABLES
//
///////////////////////////////////////////////////////////////////////

    private ArrayList<PanProjectionInfo> projinfo_;


///////////////////////////////////////////////////////////////////////
//
//  CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////

    /**
        Private no-arg constructor;
        Part of Singleton implementation.
    */
    private PanProjectionPrefs()
    {
    }

    private final void initList() 
    {
        // Names come from ProjectionFactory.getNames() at build time, in that order, each marked
        // favorite; nothing here updates the list afterward, so later changes to the factory's
        // names show up only after reset.
        String[] projections = ProjectionFactory.getNames();
        projinfo_ = new ArrayList<PanProjectionInfo>(projections.length);
        for (String pname : projections) {
            projinfo_.add(new PanProjectionInfo(pname, true));
        }
    }

    public void reset() {
        // Rebuilding creates fresh info objects, so every projection is a favorite again.
        projinfo_ = null;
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
        if (projinfo_ == null) {
            initList();
        }
        for (PanProjectionInfo item : projinfo_) {
            System.out.println(item.getName());
        }
    }

    public PanProjectionInfo[] getInfoArray() {
        if (projinfo_ == null) {
            initList();
        }
        return projinfo_.toArray(new PanProjectionInfo[0]);
    }

    public String[] getAllNames() {
        if (projinfo_ == null) {
            initList();
        }

        ArrayList<String> v = new ArrayList<String>(projinfo_.size());
        for (PanProjectionInfo item : projinfo_) {
            v.add(item.getName());
        }
        return v.toArray(new String[0]);
    }

    public String[] getFavorites() {
        if (projinfo_ == null) {
            initList();
        }
        ArrayList<String> v = new ArrayList<String>(projinfo_.size());
        for (PanProjectionInfo item : projinfo_) {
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

    void initProjectionFromElement (Element elem) {
        // The element name must be exactly projection; a missing or empty name attribute ends the
        // call without logging.
        String elemName = elem.getName();
        if (!elemName.equals("projection")) {
            LOGGER.warn("Does not appear to be a projection element: {}",elemName);
            return;
        }

        Attribute nameA = elem.getAttribute("name");
        if (nameA == null) { return; }
        String lname = nameA.getValue();
        if (lname == null  ||  lname.isEmpty()) { return; }
        String isFavorite = "true";

        // Attribute precedence is fave, then favorite, then visible; the first one present
        // decides, and with none the projection stays a favorite.
        Attribute faveA = elem.getAttribute("fave");
        if (faveA == null) { faveA = elem.getAttribute("favorite"); }
        if (faveA == null) { faveA = elem.getAttribute("visible"); }
        if (faveA != null) {
            isFavorite = faveA.getValue();
            if (isFavorite == null) { isFavorite = "true"; }
        }

        // Boolean.valueOf means only a case-insensitive "true" keeps the projection a favorite;
        // any other value clears it.
        setFavorite(lname, isFavorite);

        // Handle projection params,  param0 - param4
        for (int i = 0; i < PanProjectionInfo.PARAM_COUNT; i++) {
            // Parameters are applied even when setFavorite skipped the name, so an equirect
            // projection still takes its param attributes; an absent paramN leaves that slot
            // untouched, and for a name not in the list setParam does nothing.
            Attribute paramA = elem.getAttribute("param"+i);
            if (paramA == null) { continue; }
            setParam(lname, i, paramA.getValue());
        }
    }

    /**
        @param pname The name of the projection
    	@return whether the given projection is marked as a favorite
    */
    public boolean isFavorite(String pname) {
        // Case-insensitive, first match wins; an unknown name reports false.
        if (projinfo_ == null) {
            initList();
        }

        for (PanProjectionInfo item : projinfo_) {
            if (item.getName().equalsIgnoreCase(pname)) {
                return item.isFavorite();
            }
        }
        return false;
    }

	/**
        Sets whether the given projection is marked as a favorite.
    
        @param pname The name of the projection
        @param value "true" if the projection should be a favorite
    */
    public void setFavorite(String pname, String value) 
    {
        setFavorite(pname, Boolean.valueOf(value).booleanValue());
    }

    public void setFavorite(String pname, boolean favorite) {

        // Equirect projections can not be changed
        if (pname.toLowerCase().indexOf("equirect") == 0) return;

        // Set projection favorite status
        PanProjectionInfo info = getInfo(pname);
        // A null name fails on toLowerCase before this point; unknown names are dropped without an
        // event, and known ones fire even if the flag did not change.
        if (info != null) {
            info.setFavorite(favorite);
            fireStatusChanged (info);
        }
    }

    public String getParam (String projname, int id) {
        // getInfo builds the list on first use; an unknown projection name returns null rather
        // than failing, and the id is passed straight to PanProjectionInfo.
        PanProjectionInfo info = getInfo(projname);
        if (info == null) { return null; }
        return info.getParam(id);
    }

    public void setParam (String projname, int id, String value) {
        PanProjectionInfo info = getInfo(projname);
        // Unknown projection names are ignored, so parameters for projections missing from the
        // list are lost.
        if (info == null) { return; }
        info.setParam (id, value);
    }

    /**
        Private helper function: 
        Returns info for given projection
    */
    private PanProjectionInfo getInfo(String projname) {
        if (projinfo_ == null) {
            initList();
        }

        for (PanProjectionInfo item : projinfo_) {
            if (item.getName().equalsIgnoreCase(projname)) {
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
            // The copy from getListeners lets the loop remove entries, and the nested lock is
            // re-entrant.
            PanFavoritesListener[] listeners = listenerList_.getListeners(PanFavoritesListener.class);
            for (PanFavoritesListener listener : listeners) {
                removeFavoritesListener(listener);
            }
        }
    }

    /**
        Fires a Favorite Changed event
     */
    protected void fireStatusChanged(PanProjectionInfo item) 
    {
        PanFavoritesEvent e = new PanFavoritesEvent(item);

        synchronized(this) {
            // Listeners run on the calling thread while this object's monitor is held, and the
            // loop walks a copy of the listener array.
            PanFavoritesListener[] listeners = listenerList_.getListeners(PanFavoritesListener.class);
            for (PanFavoritesListener listener : listeners) { 
                listener.statusChanged(e); 
            }
        }
    }

}
