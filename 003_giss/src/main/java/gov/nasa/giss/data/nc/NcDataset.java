package gov.nasa.giss.data.nc;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.CF;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.VariableDS;

/**
 * A netCDF (or other format read by netCDF-Java) dataset opened from a local
 * file or a URL, as a node of the sources tree with its groups and variables
 * as children.
 * <p>
 * The dataset is opened enhanced, so coordinate systems are built and
 * scale/offset and missing values are applied when variables are read.
 */
public class NcDataset extends NcDataNode {
	private final static Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	private static final long serialVersionUID = 1L;

	private final String location_;
	private final NetcdfDataset njds_;

	/** Every child node, whether shown or not. */
	private final List<NcDataNode> nodes_ = new ArrayList<>();

	/**
	 * Open the dataset.
	 *
	 * @param location a file path or a URL
	 * @throws IOException if it cannot be opened
	 */
	public NcDataset(String location) throws IOException {
		location_ = location;
		njds_ = NetcdfDataset.openDataset(location);
		LOGGER.debug("Opened {}", location);
		Group root = njds_.getRootGroup();
		for (Variable var : root.getVariables()) {
			if (var instanceof VariableDS) {
				nodes_.add(new NcVariable(this, null, (VariableDS)var));
			}
		}
		for (Group g : root.getGroups()) {
			nodes_.add(new NcDataGrouping(this, g));
		}
		showNodes(nodes_, NcVarClass.ALL);
	}

	/** Returns the netCDF-Java dataset. */
	public NetcdfDataset getNjDataset() {
		return njds_;
	}

	/**
	 * Returns the variable with the given full name (group path, a slash,
	 * short name), or null if there is none.
	 */
	public VariableDS getNjVariable(String fullName) {
		Group g = njds_.getRootGroup();
		String name = fullName;
		int slash = fullName.lastIndexOf('/');
		if (slash > -1) {
			for (String gname : fullName.substring(0, slash).split("/")) {
				if (gname.isEmpty()) {
					continue;
				}
				g = g.findGroup(gname);
				if (g == null) {
					return null;
				}
			}
			name = fullName.substring(slash + 1);
		}
		Variable var = g.findVariable(name);
		return (var instanceof VariableDS) ? (VariableDS)var : null;
	}

	/**
	 * Returns the coordinate variable of a dimension: the variable of the
	 * same name in the dimension's group or a parent group, which is 1D over
	 * that dimension, or 2D char over it (text labels). Null if none.
	 */
	public VariableDS getNjCoordinateVariable(Dimension dim) {
		Group g = dim.getGroup();
		if (g == null) {
			g = njds_.getRootGroup();
		}
		for (; g != null; g = g.getParentGroup()) {
			Variable var = g.findVariable(dim.getShortName());
			if (!(var instanceof VariableDS) || var.getRank() < 1
				|| !dim.equals(var.getDimension(0))) {
				continue;
			}
			if (var.getRank() == 1
				|| (var.getRank() == 2 && var.getDataType() == DataType.CHAR)) {
				return (VariableDS)var;
			}
		}
		return null;
	}

	/** Returns the dimension with the given full name, or null. */
	public Dimension getNjDimension(String name) {
		return njds_.findDimension(name);
	}

	/** Returns a global text attribute, or null if absent or not text. */
	public String getNjStringAttribute(String name) {
		Attribute a = njds_.findGlobalAttribute(name);
		if (a == null || !a.isString()) {
			return null;
		}
		return a.getStringValue();
	}

	/** Returns a global numeric attribute as an integer, or null if absent or not numeric. */
	public Integer getNjIntegerAttribute(String name) {
		Attribute a = njds_.findGlobalAttribute(name);
		if (a == null || a.isString() || a.getNumericValue() == null) {
			return null;
		}
		return Integer.valueOf(a.getNumericValue().intValue());
	}

	/**
	 * Returns the discrete sampling geometry given by the CF featureType
	 * global attribute, or null if there is none.
	 */
	public NcGeometryType getGeometry() {
		return NcGeometryType.valueOf(CF.FeatureType.getFeatureTypeFromGlobalAttribute(njds_));
	}

	/** True if the dataset carries HDF-EOS structural metadata. */
	public boolean isHdfeos() {
		Group root = njds_.getRootGroup();
		return root.findGroup("HDFEOS") != null
			|| root.findGroup("HDFEOS_INFORMATION") != null;
	}

	/**
	 * Shows only the variables of the given class among the children of
	 * this dataset and of its groups.
	 *
	 * @param node unused; callers pass null for the whole dataset
	 */
	public void setVisibleVarClass(NcDataNode node, NcVarClass visibleVarClass) {
		showNodes(nodes_, visibleVarClass);
	}

	/** Returns the NetcdfDataset. */
	@Override
	public Object getObject() {
		return njds_;
	}

	/** Returns the last part of the location, e.g. the file name. */
	@Override
	public String getName() {
		String s = location_;
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		int i = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
		return s.substring(i + 1);
	}

	@Override
	public String getNcType() {
		return "Dataset";
	}

	/** Returns the location the dataset was opened from. */
	@Override
	public String getLongName() {
		return location_;
	}

	@Override
	public String getDetail(boolean enhanced) {
		NetcdfFile ncf = enhanced ? null : njds_.getReferencedFile();
		return (ncf == null) ? njds_.toString() : ncf.toString();
	}

	@Override
	public String getDetailType() {
		return "text/plain";
	}

	/**
	 * Returns the location as a URL: a file: URL for a local path, else the URL the dataset
	 * was opened from. Null if the location's protocol has no URL handler (e.g. dods:).
	 */
	public URL getURL() {
		try {
			URI uri = new URI(location_);
			// a one-letter scheme is a Windows drive, not a protocol
			if (uri.getScheme() != null && uri.getScheme().length() > 1) {
				return uri.toURL();
			}
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException exc) {
			LOGGER.debug("Location {} is not a URL: {}", location_, exc.toString());
			if (location_.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
				return null;
			}
		}
		try {
			return new File(location_).toURI().toURL();
		} catch (MalformedURLException exc) {
			return null;
		}
	}
}
