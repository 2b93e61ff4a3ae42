package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.ui.treetable.TreeTableNode;

/**
 * A node of a bookmark tree: a bookmark, or a folder holding bookmarks and other folders.
 * A node knows its parent folder and may carry a name set by the user.
 */
public abstract class PanBookmarkNode implements TreeTableNode {

    private PanBookmarkNode parent_;

    private String name_;

    public void setParent(PanBookmarkNode parent)
    {
        parent_ = parent;
    }

    public PanBookmarkNode getParent()
    {
        return parent_;
    }

    public void setName(String name)
    {
        name_ = name;
    }

    /**
     * Returns the name set on this node, or null if none is set.
     */
    @Override
    public String getName()
    {
        return name_;
    }

    public boolean isNameSet()
    {
        return name_ != null;
    }

    /**
     * Returns where the node leads, in a form for showing to the user.
     */
    public abstract String getAddress();

    @Override
    public abstract Object getObject();

    public boolean isLeaf()
    {
        return true;
    }

    public boolean getAllowsChildren()
    {
        return !isLeaf();
    }

    public int getChildCount()
    {
        return 0;
    }
}
