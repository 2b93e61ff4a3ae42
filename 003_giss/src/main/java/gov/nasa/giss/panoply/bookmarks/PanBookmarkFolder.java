package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A folder of bookmarks, which may hold other folders. Adding a node makes this folder its
 * parent; every change is reported to the {@link PanBookmarkList} at the top of the tree.
 */
public class PanBookmarkFolder extends PanBookmarkNode {

    private final List<TreeTableNode> children_ = new ArrayList<>();

    protected PanBookmarkFolder()
    {
        super();
    }

    public PanBookmarkFolder(PanBookmarkNode parent, String name)
    {
        super();
        setParent(parent);
        setName(name);
    }

    @Override
    public String getName()
    {
        return isNameSet() ? super.getName() : "Untitled Folder";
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

    @Override
    public boolean getAllowsChildren()
    {
        return true;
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
        Objects.requireNonNull(child, "Cannot add a null child.");

        children_.add(index, child);

        if (child instanceof PanBookmarkNode)
        {
            ((PanBookmarkNode) child).setParent(this);
        }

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
        int index = getIndex(child);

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

    @Override
    public TreeTableNode getChildAt(int index)
    {
        return children_.get(index);
    }

    /**
     * Returns the index of the node among the children (the same object), or -1.
     */
    public int getIndex(TreeTableNode child)
    {
        for (int i = 0; i < children_.size(); i++)
        {
            if (children_.get(i) == child)
            {
                return i;
            }
        }
        return -1;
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
