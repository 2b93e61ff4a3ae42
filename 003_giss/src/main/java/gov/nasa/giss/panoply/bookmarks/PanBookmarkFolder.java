package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of bookmarks, which may hold other folders. Adding a node makes this folder its
 * parent; every change is reported to the {@link PanBookmarkList} at the top of the tree.
 */
public class PanBookmarkFolder extends PanBookmarkNode {

    private final List<PanBookmarkNode> children_ = new ArrayList<>();

    public PanBookmarkFolder(PanBookmarkNode parent, String name)
    {
        setParent(parent);
        setName(name);
    }

    /**
     * A folder leads nowhere itself, so its address is blank.
     */
    @Override
    public String getAddress()
    {
        return "";
    }

    @Override
    public Object getObject()
    {
        return getName();
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    /**
     * Adds a node at the end of this folder.
     */
    public void add(TreeTableNode child)
    {
        add(children_.size(), child);
    }

    /**
     * Inserts a node at the index, which may be the count of children to append.
     */
    public void add(int index, TreeTableNode child)
    {
        PanBookmarkNode node = (PanBookmarkNode) child;
        children_.add(index, node);
        node.setParent(this);
        changed();
    }

    public void remove(int index)
    {
        children_.remove(index);
        changed();
    }

    /**
     * Removes the node if it is a child of this folder.
     */
    public void remove(TreeTableNode child)
    {
        int index = children_.indexOf(child);

        if (index >= 0)
        {
            remove(index);
        }
    }

    public TreeTableNode[] getChildren()
    {
        return children_.toArray(new TreeTableNode[0]);
    }

    @Override
    public int getChildCount()
    {
        return children_.size();
    }

    public TreeTableNode getChildAt(int index)
    {
        return children_.get(index);
    }

    /**
     * Tells the list at the top of the tree that its content changed.
     */
    protected void changed()
    {
        PanBookmarkNode top = this;

        while (top.getParent() != null)
        {
            top = top.getParent();
        }

        if (top instanceof PanBookmarkList)
        {
            ((PanBookmarkList) top).fireChanged();
        }
    }
}
