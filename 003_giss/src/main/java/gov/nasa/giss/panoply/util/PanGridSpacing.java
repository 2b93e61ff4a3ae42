package gov.nasa.giss.panoply.util;

/**
 * A map grid spacing in degrees; 0 means no grid. Its text is unique per value, so a choice can
 * be found again by its text.
 */
public class PanGridSpacing {

	private final float value_;

	public PanGridSpacing(float value) {
		value_ = value;
	}

	public float getValue() {
		return value_;
	}

	/** "None" for 0, else the degrees without a needless fraction, e.g. "30°" or "2.5°". */
	@Override
	public String toString() {
		if (value_ == 0f) return "None";
		if (value_ == Math.rint(value_)) return ((int)value_) + "\u00B0";
		return value_ + "\u00B0";
	}
}
