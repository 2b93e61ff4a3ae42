package gov.nasa.giss.panoply.menu;

import gov.nasa.giss.panoply.action.PanAddBookmarkFolderAction;
import gov.nasa.giss.panoply.action.PanShowBookmarksPanelAction;
import gov.nasa.giss.panoply.bookmarks.PanBookmarkList;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanFrame;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**
<code>PanBookmarkMenu</code> is a <code>javax.swing.JMenu</code> that
contains items for managing bookmarks, followed by the current bookmarks.
<br/>
<br/>
<table border="1" cellspacing="0">
    <tr><td> Show All Bookmarks          </td><td> <code>gov.nasa.giss.panoply.action.PanShowBookmarksPanelAction</code>       </td></tr>
    <tr><td> Add Bookmark For Selection  </td><td> (always disabled here) </td></tr>
    <tr><td> Add Bookmark Folder         </td><td> <code>gov.nasa.giss.panoply.action.PanAddBookmarkFolderAction</code>        </td></tr>
    <tr><td> (bookmarks...)              </td><td> (rebuilt from the bookmark list on refresh) </td></tr>
</table>
<br/>
*/
public class PanBookmarkMenu extends PanAbstractBookmarksMenu {

    /**
     * Index of the first bookmark item; refresh() removes everything from here on.
     */
    private final int coreItemsCount_;

    public PanBookmarkMenu(PanFrame parent) {
        super(parent, "bookmarks-menu");

        AbstractAction showAllAction = PanShowBookmarksPanelAction.getSharedInstance();
        add(makeItemFromProperties("show-all-bookmarks", showAllAction)).setEnabled(true);

        add(makeItemFromProperties("add-bookmark", null)).setEnabled(false);

        // Only the Sources window gets a folder action; elsewhere the item stays disabled.
        AbstractAction addFolderAction = (parent instanceof PanSourcesFrame ? new PanAddBookmarkFolderAction() : null);
        JMenuItem jmi = makeItemFromProperties("add-bookmark-folder", addFolderAction);
        add(jmi).setEnabled(addFolderAction != null);

        coreItemsCount_ = getItemCount();
    }

    @Override
    public void refresh() {
        // drop previously added bookmark items, keep the fixed ones
        int msize = getItemCount();
        // Removes at the same index each time because every removal shifts later items down. With
        // 3 fixed items and 8 in total, this removes 5 items at index 3.
        for(int i = coreItemsCount_; i < msize; i++)
            remove(coreItemsCount_);

        Object children[] = PanBookmarkList.getSharedInstance().getChildren();
        // The separator is added only when there are bookmarks, so an empty list leaves just the
        // fixed items.
        if(children.length > 0) {
            addSeparator();
            addBookmarkNodes(this, children);
        }

        super.refresh();
    }
}
