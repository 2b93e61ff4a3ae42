package gov.nasa.giss.panoply.menu;

import gov.nasa.giss.panoply.bookmarks.PanBookmark;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkFolder;
import gov.nasa.giss.panoply.ui.PanFrame;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu that lists bookmarks: a submenu for each folder and an item for each bookmark, which
 * opens the bookmark when chosen.
 */
public abstract class PanAbstractBookmarksMenu extends PanMenu {

    public PanAbstractBookmarksMenu(PanFrame parent, String key)
    {
        super(parent, key);
    }

    /**
     * Adds the bookmark nodes to the target menu: a submenu for each folder, holding its own
     * nodes, and an item for each bookmark.
     */
    public void addBookmarkNodes(JMenu target, Object[] children)
    {
        for (Object child : children)
        {
            if (child instanceof PanBookmark)
            {
                final PanBookmark bm = (PanBookmark) child;
                JMenuItem item = new JMenuItem(bm.getName());
                item.setName("bookmark:" + bm.getName());
                item.addActionListener(e -> bm.open(pframe_));
                target.add(item);
            }
            else if (child instanceof PanBookmarkFolder)
            {
                PanBookmarkFolder folder = (PanBookmarkFolder) child;
                JMenu submenu = new JMenu(folder.getName());
                submenu.setName("folder:" + folder.getName());
                addBookmarkNodes(submenu, folder.getChildren());
                target.add(submenu);
            }
        }
    }
}
