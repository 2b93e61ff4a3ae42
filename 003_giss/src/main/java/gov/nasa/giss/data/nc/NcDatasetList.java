/*
 * Serves as the root of a tree of dataset nodes. Datasets enter through addDataset, which sets
 * their visible variable class and then inserts them through the overridden addSorted. They leave
 * through removeDataset. The root reports itself as a leaf only while it has no children.
 */
package gov.nasa.giss.data.nc;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root node holding the list of NcDataset nodes.
 * 
 * Only NcDataset nodes may be added as children of this NcDatasetList.
 */

public class NcDatasetList extends NcDataNode {
   private final static Logger LOGGER = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass());

	@Override
	public boolean isLeaf() {
		// The root becomes a leaf again once every dataset has been removed.
		return (getChildCount() == 0);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public Object getObject() {
		return this;
	}

	@Override
	public String getName() {
		return "root";
	}

	@Override
	public String getNcType() {
		return "Root";
	}

	@Override
	public String getLongName() {
		return "dataset list";
	}

	@Override
	public String getDetail(boolean enhanced) {
		return "";
	}

	@Override
	public String getDetailType() {
		return "text/plain";
	}
	
	/** Add dataset node. */
	public int addDataset(NcDataset ncd, NcVarClass visibleVarClass) {
		// The visible class is set before insertion, so the node is already configured when it
		// joins the list.
		ncd.setVisibleVarClass(null, visibleVarClass);
		return addSorted(ncd);
	}

	/** Remove dataset node. */
	public boolean removeDataset(NcDataset ncd) {
		// A negative index is treated as the node not being a child, so this returns false with a
		// warning instead of removing anything.
		int index = getIndex(ncd);
		if (index < 0) {
			LOGGER.warn("Trying to remove NcDataNode which is not child of dataset list.");
			return false;
		}
		try {
			remove(index);
			return true;
		} catch (Exception exc) {
			LOGGER.error(exc.toString());
			if (LOGGER.isTraceEnabled()) {
				exc.printStackTrace();
			}
			return false;
		}
	}
	
	@Override
	protected int addSorted(NcDataNode node) {
		// This check guards every sorted insertion, including calls that bypass addDataset, so any
		// non-dataset node raises NcException.
		if (! (node instanceof NcDataset)) {
			throw new gov.nasa.giss.data.nc.NcException("Node must be an NcDataset in order to add it to NcDatalist.");
		}
		return super.addSorted(node);
	}

}
