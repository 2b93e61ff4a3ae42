package gov.nasa.giss.data.nc;

/**
 * A variable on a horizontal grid other than a plain lon-lat grid:
 * a map projection or an alternative lon-lat layout.
 */
public class NcAltGriddingVarType extends NcVarType {

	private final NcAltGridding gridding_;

	public NcAltGriddingVarType(NcAltGridding gridding) {
		super("AltGridding", true, true);
		gridding_ = gridding;
	}

	@Override
	public String toString() {
		return super.toString() + "(" + gridding_ + ")";
	}
}
