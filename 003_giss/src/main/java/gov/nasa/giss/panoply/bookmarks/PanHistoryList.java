/*
 * Keeps the single shared browsing history as a list of PanHistoryFolder children, with the newest
 * day at index 0. The addBookmark overloads wrap a dataset, catalog or ready bookmark and put it
 * at the top of today's folder. getTodayFolder creates that folder at the front whenever the first
 * child is not today's. enforceAgeLimit trims old folders from the end, relying on that
 * newest-first order. Changes made through addBookmark run while holding this object's lock.
 */
package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.data.nc.NcCatalog;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.time.LocalDate;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A folder holding other folders of bookmarks, which themselves hold bookmarks.
 * It has more logistics than a regular {@link PanBookmarkFolder}.
 * 
 */
public final class PanHistoryList extends PanBookmarkList {

    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * A holder class: INSTANCE is created the first time getSharedInstance touches Singleton, and
     * JVM class initialization makes exactly one instance even under concurrent first calls.
     */
    private static class Singleton
    {
        private final static PanHistoryList INSTANCE = new PanHistoryList();
    }

    public static PanHistoryList getSharedInstance()
    {
        return PanHistoryList.Singleton.INSTANCE;
    }


    private PanHistoryList()
    {
        super();
    }

    @Override
    public String getName() {
        if( isNameSet() )
        {
            return super.getName();
        }
        return "history";
    }

    @Override
    public String getAddress() {
        return "history";
    }

    /**
     * Adds a day folder to the history.
     */
    @Override
    public void add(TreeTableNode child)
    {
        Objects.requireNonNull(child, "Cannot add a null child.");

        if ( !(child instanceof PanHistoryFolder) )
        {
            throw new IllegalArgumentException("Can only add day folders to history list.");
        }

        super.add(child);
    }

    @Override
    public void add(int index, TreeTableNode child)
    {
        Objects.requireNonNull(child, "Cannot add a null child.");

        if ( !(child instanceof PanHistoryFolder) )
        {
            throw new IllegalArgumentException("Can only add day folders to history list.");
        }

        super.add(index, child);
    }

    public void enforceAgeLimit(int limit)
    {
        // A negative limit becomes 60, and zero keeps only folders dated today or later. Example
        // with limit 30 and ages [0, 3, 31, 45]: the loop removes 45, then 31, and stops at 3.
        // Scanning backwards keeps the lower indices valid after each remove.
        int xlimit = limit;

        if (xlimit < 0)
        {
            xlimit = 60;
            LOGGER.warn("History age limit less than 0. Using 60 days instead.");
        }

        TreeTableNode[] children = getChildren();

        for (int i = children.length - 1; i >= 0; i--)
        {
            PanHistoryFolder hf = (PanHistoryFolder) children[i];

            if (hf.getAge() <= xlimit)
            {
                break;
            }

            remove(i);
        }
    }

    public void addBookmark(NcDataset ncd)
    {
        Objects.requireNonNull(ncd, "NcDataset is null.");

        // The protocol chooses the type: file gives a local bookmark, while http, https and ftp
        // give a remote one. Any other protocol throws, is caught and logged, and nothing is
        // added. A URL address bypasses the local existence check.
        URL url = ncd.getURL();
        String prot = url.getProtocol();

        PanBookmark b = null;

        try
        {
            if( "file".equals(prot) )
            {
                b = new PanBookmark(PanBookmarkType.LOCAL_DATASET,
                                    url,
                                    null);
            }
            else if( "http".equals(prot) || "https".equals(prot) || "ftp".equals(prot))
            {
                b = new PanBookmark(PanBookmarkType.REMOTE_DATASET,
                        url,
                        null);
            }
            else
            {
                throw new RuntimeException("Dataset access protocol not understood");
            }
        }
        catch (Exception exc)
        {
            LOGGER.warn("Couldn't add bookmark due to {}", exc);
        }

        if( b == null)
        {
            LOGGER.debug("Somehow, bookmark is null");
            return;
        }

        // The nested addBookmark also locks this object; Java monitors are reentrant, so this does
        // not deadlock.
        synchronized (this)
        {
            addBookmark(b);
        }
    }

    public void addBookmark(NcCatalog c)
    {
        Objects.requireNonNull(c, "Catalog is null.");

        synchronized (this)
        {
            try
            {
                PanBookmark b = new PanBookmark(PanBookmarkType.CATALOG,
                                                c.getURI(),
                                                null);

                // A catalog URI that cannot be used leaves the history unchanged and is only
                // logged.
                addBookmark(b);
            }
            catch (Exception exc)
            {
                LOGGER.warn("Couldn't add bookmark for {}", c);
            }
        }
    }

    /**
     * Adds a bookmark to the top of the day folder for the current day.
     */
    public void addBookmark(PanBookmark b)
    {
        Objects.requireNonNull(b, "Bookmark is null.");

        synchronized (this)
        {
            // Adding at index 0 lets the folder first remove an older entry for the same URI, so a
            // revisited location moves to the top of today's list.
            PanHistoryFolder folder = getTodayFolder();

            folder.add(0, b);

            b.setParent(folder);
        }
    }

    /**
     * Gets the day folder (as a {@link PanHistoryFolder}) for the current day.
     * If this folder does not exist, it is created.
     */
    public PanHistoryFolder getTodayFolder()
    {
        // Only the first child is checked, which works because new folders are always inserted at
        // index 0. This method takes no lock itself; within this class it is called only under the
        // lock.
        if (this.getChildCount() > 0)
        {
            PanHistoryFolder hf = (PanHistoryFolder) this.getChildAt(0);

            if (hf.isTodayFolder())
            {
                return hf;
            }
        }

        LocalDate today = LocalDate.now();

        int year = today.getYear();
        int month = today.getMonthValue();
        int day = today.getDayOfMonth();

        // The new folder gets this list as its parent and goes to the front, keeping the
        // newest-first order that enforceAgeLimit depends on.
        PanHistoryFolder folder = new PanHistoryFolder(this, year, month, day);

        add(0, folder);

        return folder;
    }

}
