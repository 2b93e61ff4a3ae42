package gov.nasa.giss.data.nc;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import gov.nasa.giss.ui.treetable.TreeTableNode;

/**
 * A node of the sources tree: the dataset list, a dataset, a group or a variable.
 */
public abstract class NcDataNode extends DefaultMutableTreeNode implements TreeTableNode {

	private static final long serialVersionUID = 1L;

	/** Returns the object this node stands for. */
	public abstract Object getObject();

	/** Returns the short name shown in the tree. */
	public abstract String getName();

	/** Returns the kind of node, as shown in the tree's type column. */
	public abstract String getNcType();

	/** Returns the descriptive name. */
	public abstract String getLongName();

	/**
	 * Returns the text describing the node in the info panel.
	 *
	 * @param enhanced true to describe the enhanced (CF-interpreted) view,
	 *        false for the file as written
	 */
	public abstract String getDetail(boolean enhanced);

	/** Returns the content type of getDetail, e.g. "text/plain". */
	public abstract String getDetailType();

	/**
	 * Inserts the node among the children in order of name, ignoring case,
	 * after any children of the same name.
	 *
	 * @return the index at which the node was inserted
	 */
	protected int addSorted(NcDataNode node) {
		String name = node.getName();
		int count = getChildCount();
		int index = count;
		for (int i = 0; i < count; ++i) {
			NcDataNode child = (NcDataNode)getChildAt(i);
			if (name.compareToIgnoreCase(child.getName()) < 0) {
				index = i;
				break;
			}
		}
		insert(node, index);
		return index;
	}

	/**
	 * Makes the given nodes the children of this node, in their order,
	 * leaving out variables that are not of the given class.
	 */
	protected void showNodes(List<NcDataNode> nodes, NcVarClass visibleVarClass) {
		removeAllChildren();
		for (NcDataNode node : nodes) {
			if (node instanceof NcVariable) {
				if (!visibleVarClass.accepts(((NcVariable)node).getVarType())) {
					continue;
				}
			} else if (node instanceof NcDataGrouping) {
				((NcDataGrouping)node).showNodes(visibleVarClass);
			}
			add(node);
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
