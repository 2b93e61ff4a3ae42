package gov.nasa.giss.data.nc;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateAxis1D;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;

/**
 * Wrapper for ucar.nc2.Dimension objects.
 */

public class NcDimension {
   private final static Logger LOGGER = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass());

	private final Dimension njdim_;
	private NcDimensionVariable dimvar_;

	private String longName_;
	private String units_;

	/** values_ is used to store formatted values only if dimvar_ == null. */
	private final String[] values_;

	/** 
	 * Constructor.
	 * 
	 * Looks for a coordinate variable matching the dimension, first among
	 * the coordinate axes, then the dataset's coordinate variables, and
	 * finally the variable's "coordinates" attribute.
	 */
	public NcDimension(NcDataset ncd, VariableDS varDS, Dimension njdim) {
		Objects.requireNonNull(ncd, "Null dataset argument.");
		Objects.requireNonNull(njdim, "Null dimension argument.");
		njdim_ = njdim;
		String dname = njdim.getShortName();
		Variable cv = null;

		List<CoordinateSystem> csList = null;
		// Without a variable, the dataset-wide coordinate systems are searched instead.
		if (varDS == null) {
			csList = ncd.getNjDataset().getCoordinateSystems();
		} else {
			csList = varDS.getCoordinateSystems();
		}
		// The first match wins. It must be a 1D axis over exactly this dimension whose short name
		// equals the dimension name, ignoring case. The inner break ends the axis loop, and the
		// check below ends the system loop.
		for (CoordinateSystem cs : csList) {
			List<CoordinateAxis> axesList = cs.getCoordinateAxes();
			for (CoordinateAxis axis : axesList) {
				if (! (axis instanceof CoordinateAxis1D)) { continue; }
				Dimension dx = axis.getDimension(0);
				if ((dx != null) && dx.equals(njdim) && 
				    (axis.getShortName().equalsIgnoreCase(dname))) {
				 	cv = axis;
				 	break;
				}
			}
			if (cv != null) {
				break;
			}
		}

		if (cv == null) {
			cv = ncd.getNjCoordinateVariable(njdim);
		}

		if (cv == null) {
			// The last fallback is any rank-1 variable over this dimension named in the
			// "coordinates" attribute. Its name need not match the dimension.
			String[] tokens = NcVarUtils.parseCoordinatesAttribute(varDS);
			if (tokens != null) {
				for (String token : tokens) {
					VariableDS tokenVar = ncd.getNjVariable(token);
					if (tokenVar != null) {
						int rank = tokenVar.getRank();
						if (rank == 1) {
							Dimension dx = tokenVar.getDimension(0);
							if ((dx != null) && dx.equals(njdim)) {
								cv = tokenVar;
								break;
							}
						}
					}
				}
			}
		}

		if (cv == null) {
			dimvar_ = null;
		} else {
			// wrap ucar.nc2.Variable into NcDimensionVariable:
			try {
				dimvar_ = new NcDimensionVariable(ncd, cv);
			} catch (Exception exc) {
				LOGGER.warn("Ouch! {}", exc.toString());
				LOGGER.warn("** Ignoring exception and setting dimvar null.");
				dimvar_ = null;
			}
		}

		// values_ is always sized to the dimension length, even with a coordinate variable,
		// because getLength reads it. It is filled only without one: length 3 gives "1 of 3", "2
		// of 3", "3 of 3".
		int length = njdim_.getLength();
		values_ = new String[length];
		if (dimvar_ == null) {
			for (int i=0; i<length; ++i) {
				values_[i] = (i+1) + " of " + length;
			}
		}
	}

	
	/** Return backing dimension. */
	public Dimension getNjDimension() {
		return njdim_;
	}

	/** 
	 * Return the length of the dimension.
	 * 
	 * This is also the length of the coordinate value array.
	 */
	public int getLength() {
		return values_.length;
	}
	
	/** Return name associated with this dimension. */
	public String getName() {
		return njdim_.getShortName();
	}

	/** 
	 * Return long name associated with this dimension.
	 * 
	 * This is the long name of the coordinate variable if there is one,
	 * otherwise the full dimension name, with the first letter in upper case.
	 */
	public String getLongName() {
		// Computed once and cached. Later changes to the coordinate variable are not reflected.
		if (longName_ == null) {
			String defaultName = njdim_.getFullName();
			StringBuilder sb = new StringBuilder("");

			if (dimvar_ == null) {
				sb.append(defaultName);
			} else {
				sb.append(dimvar_.getLongName());
			}

			// ensure start with upper case:
			if (sb.length() > 0) {
				sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			}

			longName_ = sb.toString();
		}
		return longName_;
	}

	/** Return units string associated with this dimension. */
	public String getUnitsString() {
		if (units_ == null) {
			if (dimvar_ == null) {
				units_ = "";
			} else {
				units_ = dimvar_.getUnitsString();
			}
		}
		return units_;
	} 

	/** 
	 * True if bounds are associated with the coordinate variable.
	 */
	public boolean hasBounds() { 
		if (dimvar_ == null) {
			return false;
		} else {
			return dimvar_.hasBounds();
		}
	}

	/** 
	 * True if a coordinate variable backs this dimension, so its values
	 * can be formatted for output.
	 */
	public boolean hasFormatting() {
		return (dimvar_ != null);
	}

	/** 
	 * Return dimension value at given position of dimension index.
	 */
	public Object valueAt(int index) {
		if (dimvar_ == null) {
			return values_[index];
		} else {
			return dimvar_.valueAt(index);
		}
	}
	
	/** 
	 * Return formatted coordinate value at given position of dimension index.
	 * 
	 * If dimvar_ == null, returns position+1 of this dimension.
	 */
	public String formattedValueAt(int index) {
		// This differs from valueAt: index 1 of 3 gives "2" here but "2 of 3" there.
		if (dimvar_ == null) {
			return Integer.toString(index + 1);
		} else {
			return dimvar_.formattedValueAt(index);
		}
	}

	/** 
	 * Return array of dimension values associated with this dimension.
	 * Does not format values
	 */
	public Object[] getValues() {
		if (dimvar_ == null) {
			// The internal array itself is returned, so caller changes alter later valueAt
			// results.
			return values_;
		} else {
			return dimvar_.getValues();
		}
	}

	/** 
	 * Return formatted coordinate bounds at given position of dimension index.
	 * 
	 */
	public String formattedBoundsAt(int index) {
		// Returns null, not an empty string, when there is no coordinate variable.
		if (dimvar_ == null) {
			return null;
		} else {
			return dimvar_.formattedBoundsAt(index);
		}
	}

	// override Object equals():
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}

		if (!(o instanceof NcDimension)) {
			return false;
		}

		NcDimension dim2 = (NcDimension)o;

		// Equality and hashCode depend only on the backing Dimension. Wrappers built from
		// different variables over the same dimension are equal.
		return (njdim_.equals(dim2.getNjDimension()));
	}

	
	// override Object hashCode():
	@Override
	public int hashCode() {
		return njdim_.hashCode();
	}

	
	// override Object toString():
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("NcDimension(");
		sb.append("name=").append(getName()).append(',')
		  .append("units=").append(getUnitsString()).append(',')
		  .append("values=[").append(formattedValueAt(0)).append(",...")
		  .append("])");
		return sb.toString();
	}
	
}
