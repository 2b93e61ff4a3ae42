package gov.nasa.giss.data.nc;

/**
 * A variable on a grid whose axes are separate dimensions, recording which
 * of longitude, latitude, vertical and time axes it has. The no-argument form
 * is a generic 2D grid with none of them recognised.
 */
public class NcCartesianVarType extends NcVarType {

	private final boolean hasLon_;
	private final boolean hasLat_;
	private final boolean hasVert_;
	private final boolean hasTime_;

	/** A generic 2D grid. */
	public NcCartesianVarType() {
		this(false, false, false, false);
	}

	public NcCartesianVarType(boolean hasLon, boolean hasLat, boolean hasVert, boolean hasTime) {
		super("Cartesian", true, hasLon && hasLat);
		hasLon_ = hasLon;
		hasLat_ = hasLat;
		hasVert_ = hasVert;
		hasTime_ = hasTime;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString()).append('(');
		if (hasLon_) sb.append(" lon");
		if (hasLat_) sb.append(" lat");
		if (hasVert_) sb.append(" vert");
		if (hasTime_) sb.append(" time");
		return sb.append(" )").toString();
	}
}
