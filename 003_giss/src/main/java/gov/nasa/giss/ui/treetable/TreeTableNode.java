package gov.nasa.giss.ui.treetable;

/**
 * A node shown in a {@link TreeTable}: it has a name (shown in the tree column and matched
 * by searches) and stands for some object. The tree structure itself comes from the
 * table's {@link javax.swing.tree.TreeModel}.
 */
public interface TreeTableNode {

	/** Returns the name shown in the tree column. */
	String getName();

	/** Returns the object this node stands for. */
	Object getObject();
}
