package gov.nasa.giss.data.nc;

import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Attribute;
import ucar.nc2.Group;
import ucar.nc2.Variable;
import ucar.nc2.dataset.VariableDS;

/**
 * A group of a dataset, holding its variables and subgroups.
 */
public class NcDataGrouping extends NcDataNode {

	private static final long serialVersionUID = 1L;

	private final Group njgroup_;

	/** Every child node, whether shown or not. */
	private final List<NcDataNode> nodes_ = new ArrayList<>();

	NcDataGrouping(NcDataset ncd, Group njgroup) {
		njgroup_ = njgroup;
		for (Variable var : njgroup.getVariables()) {
			if (var instanceof VariableDS) {
				nodes_.add(new NcVariable(ncd, this, (VariableDS)var));
			}
		}
		for (Group g : njgroup.getGroups()) {
			nodes_.add(new NcDataGrouping(ncd, g));
		}
	}

	/** Shows only the variables of the given class, here and in the subgroups. */
	void showNodes(NcVarClass visibleVarClass) {
		showNodes(nodes_, visibleVarClass);
	}

	@Override
	public Object getObject() {
		return njgroup_;
	}

	@Override
	public String getName() {
		return njgroup_.getShortName();
	}

	@Override
	public String getNcType() {
		return "Group";
	}

	@Override
	public String getLongName() {
		return njgroup_.getFullName();
	}

	@Override
	public String getDetail(boolean enhanced) {
		StringBuilder sb = new StringBuilder("Group \"").append(njgroup_.getFullName()).append("\"\n");
		for (Attribute a : njgroup_.getAttributes()) {
			sb.append("    :").append(a.toString()).append('\n');
		}
		return sb.toString();
	}

	@Override
	public String getDetailType() {
		return "text/plain";
	}
}
