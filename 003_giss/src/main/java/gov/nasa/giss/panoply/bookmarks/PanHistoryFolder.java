/*
 * Groups the history bookmarks of one calendar day. The date is held twice: as year_, month_ and
 * day_ for getDate, getDateString and isTodayFolder, and as calDate_ for the display name and
 * getAge. Both add overloads accept only PanBookmark children and first drop an existing child
 * with the same URI, so re-adding a location moves it instead of listing it twice. copy builds a
 * detached folder holding copies of its bookmarks.
 */
package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A folder holding bookmarks recently accessed by Panoply on the same calendar
 * day. The folder itself does not act as a bookmark, however it is in fact an
 * entity of its own.
 *
 */
public class PanHistoryFolder extends PanBookmarkFolder {

    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final static PrintfFormat PFORMAT_2D = new PrintfFormat("%02d");

    private final static PrintfFormat PFORMAT_4D = new PrintfFormat("%04d");

    private final static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy");

    /**
     * Both public constructors overwrite this default with the folder's own date.
     */
    private LocalDate calDate_ = LocalDate.now();

    private int year_;

    private int month_;

    private int day_;

    private PanHistoryFolder(PanBookmarkNode parent)
    {
        // The name passed up is null; display names always come from getName, since isNameSet
        // returns false.
        super(parent, null);
    }

    /**
     * Creates a new, empty history folder.
     * @param date Date string like "20180430"
     */
    public PanHistoryFolder(
        PanBookmarkNode parent,
        String date)
    {
        this(parent);

        // The string must hold at least eight characters in yyyyMMdd form. "20180430" gives 2018,
        // 4 and 30, and "0430" loses its leading zeros to become 4 and 30. A shorter string throws
        // StringIndexOutOfBoundsException, non-digits throw NumberFormatException, and an
        // impossible date makes LocalDate.of throw DateTimeException.
        String ys = date.substring(0, 4);
        String ms = date.substring(4, 6);
        String ds = date.substring(6, 8);

        if (ms.charAt(0) == '0')
        {
            ms = ms.substring(1, 2);
        }

        if (ds.charAt(0) == '0')
        {
            ds = ds.substring(1, 2);
        }

        year_ = Integer.parseInt(ys);
        month_ = Integer.parseInt(ms);
        day_ = Integer.parseInt(ds);

        calDate_ = LocalDate.of(year_, month_, day_);
    }

    /**
     * Creates a new, empty history folder.
     * @param year
     * @param month month of the year (1-12)
     * @param day day of the month (1-31)
     */
    public PanHistoryFolder(
        PanBookmarkNode parent,
        int year,
        int month,
        int day)
    {
        this(parent);

        year_ = year;
        month_ = month;
        day_ = day;

        // LocalDate.of rejects an invalid day or month, such as month 13, with DateTimeException,
        // and construction then fails.
        calDate_ = LocalDate.of(year_, month_, day);
    }

    /**
     * Compares against the system clock on every call, so yesterday's folder stops being "today"
     * once midnight passes.
     */
    public boolean isTodayFolder()
    {
        LocalDate today = LocalDate.now();

        int year = today.getYear();
        int month = today.getMonthValue();
        int day = today.getDayOfMonth();

        int[] date = getDate();

        return date[0] == year
            && date[1] == month
            && date[2] == day;
    }

    /**
     * Gets the name (a formatted date) of this history folder.
     */
    @Override
    public String getName()
    {
        // Other dates render in the default locale; 2018-04-30 becomes "Monday, April 30, 2018".
        if ( isTodayFolder() )
        {
            return "Earlier Today";
        }

        String s;

        // DateTimeFormatter is immutable, so the lock only serializes the formatting calls.
        synchronized (DATE_FORMAT)
        {
            s = calDate_.format(DATE_FORMAT);
        }

        return s;
    }

    @Override
    public boolean isNameSet()
    {
        return false;
    }

    /**
     * Returns the age of this history folder in days.
     */
    public int getAge()
    {
        LocalDate today = LocalDate.now();

        // Counts whole days and gives a negative result for future dates; from 2018-04-30 to
        // 2018-05-02 it returns 2.
        long diffDays = ChronoUnit.DAYS.between(calDate_, today);

        return (int) diffDays;
    }

    public int[] getDate()
    {
        return new int[]
            { year_, month_, day_ };
    }

    public String getDateString()
    {
        // Year 2018, month 4 and day 5 give "20180405", the form that the String constructor
        // parses back.
        return PFORMAT_4D.sprintf(year_) + PFORMAT_2D.sprintf(month_) + PFORMAT_2D.sprintf(day_);
    }

    /**
     * Adds a {@link PanBookmark} to this day folder.
     */
    @Override
    public void add(TreeTableNode child)
    {
        Objects.requireNonNull(child, "Cannot add a null child.");

        if ( !(child instanceof PanBookmark) )
        {
            throw new IllegalArgumentException("Can only add a PanBookmark to a day folder.");
        }

        // The duplicate is removed before inserting. With the indexed overload, that removal
        // shifts later children left, so index refers to positions after the removal; index 0 is
        // unaffected.
        removeExistingDuplicate(((PanBookmark) child));

        super.add(child);
    }

    @Override
    public void add(int index, TreeTableNode child)
    {
        Objects.requireNonNull(child, "Cannot add a null child.");

        if ( !(child instanceof PanBookmark) )
        {
            throw new IllegalArgumentException("Can only add a PanBookmark to a day folder.");
        }

        removeExistingDuplicate(((PanBookmark) child));

        super.add(index, child);
    }

    /**
     * Checks children for duplicates prior to adding new bookmark; removes 
     * the first child with the same URI
     */
    private final void removeExistingDuplicate(PanBookmark node)
    {
        int isize = getChildCount();

        if (isize == 0)
        {
            return;
        }

        // The match uses URI.equals. A node whose object cannot become a URI skips the check
        // entirely.
        URI u1 = getURI(node.getObject());

        if (u1 == null)
        {
            return;
        }

        for (int i = 0; i < isize; i++)
        {
            // Only the first matching child is removed, after which the method returns.
            URI u2 = getURI(getChildAt(i).getObject());

            if (u1.equals(u2))
            {
                super.remove(i);
                return;
            }
        }
    }

    private static URI getURI(Object o)
    {
        try
        {
            if (o instanceof File)
            {
                return ((File) o).toURI();
            }

            if (o instanceof URL)
            {
                return ((URL) o).toURI();
            }

            if ( !(o instanceof URI) )
            {
                return null;
            }

            return (URI) o;
        }
        catch (Exception exc)
        {
            LOGGER.warn("getURI error, returning null");

            if (LOGGER.isTraceEnabled())
            {
                exc.printStackTrace();
            }
        }

        return null;
    }

    public PanHistoryFolder copy()
    {
        // The copy has no parent. Bookmarks that fail to copy are skipped, and add runs duplicate
        // removal again for each one.
        PanHistoryFolder result = new PanHistoryFolder(null, this.year_, this.month_, this.day_);

        int isize = this.getChildCount();

        if (isize == 0)
        {
            return result;
        }

        for (int i = 0; i < isize; i++)
        {
            Object child = this.getChildAt(i);
            if ( !(child instanceof PanBookmark) )
            {
                continue;
            }

            PanBookmark b = ((PanBookmark) child).copy();
            if (b == null)
            {
                continue;
            }

            result.add(b);
        }

        return result;
    }
}
