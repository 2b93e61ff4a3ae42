package gov.nasa.giss.data.nc;

import ucar.nc2.Variable;
import ucar.nc2.dataset.VariableDS;

/**
 * A variable of a dataset, as a node of the sources tree.
 */
public class NcVariable extends NcDataNode {

	private static final long serialVersionUID = 1L;

	private final NcDataset dataset_;
	private final NcDataGrouping grouping_;
	private final VariableDS njvarDS_;
	private final NcDimension[] dimensions_;
	private NcVarType varType_;

	/**
	 * @param grouping the group node holding the variable, or null for a
	 *        variable of the root group
	 */
	public NcVariable(NcDataset ncd, NcDataGrouping grouping, VariableDS varDS) {
		dataset_ = ncd;
		grouping_ = grouping;
		njvarDS_ = varDS;
		dimensions_ = new NcDimension[varDS.getRank()];
	}

	public NcDataset getDataset() {
		return dataset_;
	}

	/** Returns the group node, or null for a variable of the root group. */
	public NcDataGrouping getGrouping() {
		return grouping_;
	}

	/** Returns the i'th dimension of the variable with its coordinate values. */
	public NcDimension getDimension(int i) {
		if (dimensions_[i] == null) {
			dimensions_[i] = new NcDimension(dataset_, njvarDS_, njvarDS_.getDimension(i));
		}
		return dimensions_[i];
	}

	/** Returns what kind of plottable thing the variable is. */
	public NcVarType getVarType() {
		if (varType_ == null) {
			varType_ = NcVarTypeDetector.getVarType(dataset_, grouping_, njvarDS_);
		}
		return varType_;
	}

	/** Returns the VariableDS. */
	@Override
	public Object getObject() {
		return njvarDS_;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public String getName() {
		return njvarDS_.getShortName();
	}

	@Override
	public String getNcType() {
		return getVarType().toString();
	}

	@Override
	public String getLongName() {
		return NcVarUtils.getLongName(njvarDS_);
	}

	@Override
	public String getDetail(boolean enhanced) {
		Variable var = enhanced ? null : njvarDS_.getOriginalVariable();
		return (var == null) ? njvarDS_.toString() : var.toString();
	}

	@Override
	public String getDetailType() {
		return "text/plain";
	}
}
