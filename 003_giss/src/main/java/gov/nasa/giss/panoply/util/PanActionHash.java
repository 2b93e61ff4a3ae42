package gov.nasa.giss.panoply.util;

import java.util.Collection;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A Hashtable of &lt;String, Action&gt; entries for convenience, along with
 * additional methods (enable/disable, etc) and change listening.
 */
public class PanActionHash extends Hashtable<String, Action> {

    private final EventListenerList listenerList_ = new EventListenerList();
    
    public PanActionHash() {
        super();
    }
    
    public PanActionHash(int capacity) {
        super(capacity);
    }
    
    /**
     * Enable/disable an action
     * @param key - action ID (hash key)
     * @param enabled - enabled flag
     */
    public void enable(String key, boolean enabled) {
        Action a = get(key);
        if (a != null) {
            a.setEnabled(enabled);
            // Fires only when the key has an action, and fires even if the enabled state did not
            // change.
            fireChange();
        }
    }
    
    /**
     * Disable all actions
     */
    public void disableAll() {
        Collection<Action> actions = values();
        for (Action a : actions)
            a.setEnabled(false);
        // Sends a single event for the whole batch, even when the table is empty.
        fireChange();
    }
    
    /**
     * Add a change listener
     * @param l - change listener to add
     */
    public void addChangeListener(ChangeListener l) {
        synchronized (this) {
            listenerList_.add(ChangeListener.class, l);
        }
    }
    
    /**
     * Remove a change listener
     * @param l - change listener to remove
     */
    public void removeChangeListener(ChangeListener l) {
        synchronized (this) {
            listenerList_.remove(ChangeListener.class, l);
        }
    }
    
    /**
     * Remove all change listeners
     */
    public void removeChangeListeners() {
        synchronized (this) {
            // getListeners returns a new array, so removing listeners inside this loop does not
            // disturb it.
            for (ChangeListener listener : listenerList_.getListeners(ChangeListener.class))
                removeChangeListener(listener);
        }
    }
    
    protected void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        // Every listener gets the same event while this object's monitor is held, the same lock
        // Hashtable's own methods use.
        synchronized (this) {
            for (ChangeListener listener : listenerList_.getListeners(ChangeListener.class))
                listener.stateChanged(e);
        }
    }
    
}
