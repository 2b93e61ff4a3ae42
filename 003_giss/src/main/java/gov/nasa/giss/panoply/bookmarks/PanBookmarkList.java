package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The top of the user's bookmark tree. The shared instance is read from the user's folder
 * (~/.giss/bookmarks.xml) when it is first asked for and written back by {@link #save()}.
 * {@link PanHistoryList}, the list of recently opened sources, is kept the same way in
 * ~/.giss/history.xml, one folder per day.
 * <p>
 * A bookmark is stored by its type ("local", "remote" or "catalog"), the URI string it holds
 * and the name the user gave it, if any. Listeners hear of every change in the tree.
 */
public class PanBookmarkList extends PanBookmarkFolder {

    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The user's folder for application files, shared with the other lists the application
     * keeps there.
     */
    private static final String APP_SUPPORT_DIR = ".giss";

    private static class Singleton
    {
        private final static PanBookmarkList INSTANCE = new PanBookmarkList();
    }

    public static PanBookmarkList getSharedInstance()
    {
        return Singleton.INSTANCE;
    }

    private final List<ChangeListener> listeners_ = new CopyOnWriteArrayList<>();

    /**
     * Reads the list back from its file in the user's folder, if there is one.
     */
    protected PanBookmarkList()
    {
        super(null, null);

        File f = getFile();
        if (f.exists())
        {
            try
            {
                read(f);
            }
            catch (Exception exc)
            {
                LOGGER.warn("Could not read {}: {}", f, exc.toString());
            }
        }
    }

    @Override
    public String getName()
    {
        return "Bookmarks";
    }

    @Override
    public String getAddress()
    {
        return "bookmarks";
    }

    private boolean isHistory()
    {
        return (this instanceof PanHistoryList);
    }

    /**
     * Returns the file the list is kept in.
     */
    private File getFile()
    {
        File dir = new File(System.getProperty("user.home"), APP_SUPPORT_DIR);
        return new File(dir, isHistory() ? "history.xml" : "bookmarks.xml");
    }

    public void addChangeListener(ChangeListener l)
    {
        listeners_.add(l);
    }

    /**
     * Tells the listeners that something in the tree changed.
     */
    void fireChanged()
    {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners_)
        {
            l.stateChanged(e);
        }
    }

    /**
     * Writes the list to its file in the user's folder.
     */
    public void save()
    {
        File f = getFile();

        Element root = new Element(isHistory() ? "history" : "bookmarks");
        synchronized (this)
        {
            writeChildren(root, this);
        }

        try
        {
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f))
            {
                new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
            }
            LOGGER.debug("Saved {}", f);
        }
        catch (IOException exc)
        {
            LOGGER.warn("Could not save {}: {}", f, exc.toString());
        }
    }

    private static void writeChildren(Element parent, PanBookmarkFolder folder)
    {
        for (TreeTableNode child : folder.getChildren())
        {
            if (child instanceof PanBookmark)
            {
                PanBookmark b = (PanBookmark) child;
                Element e = new Element("bookmark");
                e.setAttribute("type", b.getAccessType().getKey());
                // The URI string as it is: getAddress is prettified for the eye and can't be
                // parsed back.
                e.setAttribute("address", b.getObject().toString());
                if (b.isNameSet())
                {
                    e.setAttribute("name", b.getName());
                }
                parent.addContent(e);
            }
            else if (child instanceof PanHistoryFolder)
            {
                Element e = new Element("day");
                e.setAttribute("date", ((PanHistoryFolder) child).getDateString());
                writeChildren(e, (PanBookmarkFolder) child);
                parent.addContent(e);
            }
            else if (child instanceof PanBookmarkFolder)
            {
                Element e = new Element("folder");
                e.setAttribute("name", ((PanBookmarkFolder) child).getName());
                writeChildren(e, (PanBookmarkFolder) child);
                parent.addContent(e);
            }
        }
    }

    private void read(File f) throws IOException, JDOMException
    {
        Document doc = new SAXBuilder().build(f);
        readChildren(doc.getRootElement(), this);
    }

    /**
     * Adds the nodes the element holds to the folder, in their order (the history's days are
     * stored newest first). A bookmark that can't be made, e.g. to a local file that is gone,
     * is left out.
     */
    private static void readChildren(Element parent, PanBookmarkFolder folder)
    {
        for (Element e : parent.getChildren())
        {
            try
            {
                switch (e.getName())
                {
                    case "bookmark":
                        folder.add(new PanBookmark(e.getAttributeValue("type"),
                                                   e.getAttributeValue("address"),
                                                   e.getAttributeValue("name")));
                        break;
                    case "day":
                        PanHistoryFolder day = new PanHistoryFolder(folder, e.getAttributeValue("date"));
                        folder.add(day);
                        readChildren(e, day);
                        break;
                    case "folder":
                        PanBookmarkFolder sub = new PanBookmarkFolder(folder, e.getAttributeValue("name"));
                        folder.add(sub);
                        readChildren(e, sub);
                        break;
                }
            }
            catch (Exception exc)
            {
                LOGGER.warn("Left out bookmark {}: {}", e.getAttributeValue("address"), exc.toString());
            }
        }
    }
}
