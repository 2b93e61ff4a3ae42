package gov.nasa.giss.data.nc;

import gov.nasa.giss.ui.treetable.TreeTableNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import thredds.catalog.InvAccess;
import thredds.catalog.InvCatalogRef;
import thredds.catalog.InvDataset;
import thredds.catalog.ServiceType;

/**
 * A node of a THREDDS catalog tree: a folder (a dataset holding other datasets, or a
 * reference to another catalog) or a dataset the viewer can open. The children are made from
 * the catalog's datasets on first use and kept.
 */
public class NcCatalogNode implements TreeTableNode {

	private final InvDataset dataset_;
	private List<NcCatalogNode> children_;

	/**
	 * @param dataset the catalog's dataset this node shows, or null for a catalog
	 */
	protected NcCatalogNode(InvDataset dataset) {
		dataset_ = dataset;
	}

	@Override
	public String getName() {
		return dataset_.getName();
	}

	/** Returns the catalog's dataset (a thredds.catalog.InvDataset), or null for a catalog. */
	@Override
	public Object getObject() {
		return dataset_;
	}

	/** True for a dataset that holds others or a reference to another catalog. */
	public boolean isFolder() {
		return (dataset_ instanceof InvCatalogRef) || dataset_.hasNestedDatasets();
	}

	/**
	 * Returns the address at which the dataset's file is served over HTTP, or null if the
	 * catalog offers none.
	 */
	public URI getDataURI() {
		if (dataset_ == null || dataset_ instanceof InvCatalogRef) {
			return null;
		}
		InvAccess access = dataset_.getAccess(ServiceType.HTTPServer);
		return (access == null) ? null : access.getStandardUri();
	}

	/** True if the viewer can open the dataset this node shows. */
	public boolean isOpenable() {
		return getDataURI() != null;
	}

	/** The catalog's datasets below this node. */
	protected List<InvDataset> getNjDatasets() {
		return dataset_.getDatasets();
	}

	private List<NcCatalogNode> getChildren() {
		if (children_ == null) {
			List<NcCatalogNode> list = new ArrayList<>();
			if (isFolder()) {
				for (InvDataset ds : getNjDatasets()) {
					list.add(new NcCatalogNode(ds));
				}
			}
			children_ = list;
		}
		return children_;
	}

	public int getChildCount() {
		return getChildren().size();
	}

	public NcCatalogNode getChildAt(int index) {
		return getChildren().get(index);
	}
}
