/*
 * Defines int constants, each a distinct single bit, so they can be combined with | and tested
 * with &; Parabolic passes PSEUDOCYLINDRIC, Philbrick FUSION and PolynomialCylindrical CYLINDRIC
 * as their properties value.
 */
package gov.nasa.giss.map.proj;

/**
 * Gives generic projection properties by setting bits.
 *
 */
public final class ProjProperties
{
	// Bits 1-7 give the general class of projection
	public static final int FUSION = 0x00000002;

	public static final int CYLINDRIC = 0x00000004;
	public static final int PSEUDOCYLINDRIC = 0x00000008;

	public static final int CONIC = 0x00000010;
	public static final int POLYCONIC = 0x00000020;

	public static final int AZIMUTHAL = 0x00000040;
	public static final int PSEUDOAZIMUTHAL = 0x00000080;
	

	// Use other bits for properties that apply to the particular class of projection
	public static final int ORTHOAPSIDAL = 0x00000100;
	public static final int PSEUDOCONIC = 0x00000200;
	public static final int MODIFIED_STEREOGRAPHIC = 0x00000400;
	public static final int RETROAZIMUTHAL = 0x00000800;
	public static final int CONFORMAL = 0x00001000;
	public static final int QUINCUNCIAL = 0x00002000;
	public static final int STAR_SHAPED = 0x00004000;
	

	// Use the following bits (21-23) for properties dealing with the choice of the pole(s)
	public static final int OBLIQUE = 0x00200000;
	public static final int TRANSVERSE = 0x00400000;
	public static final int PLAGAL = 0x00800000;

	// Use the following bits (24-26) for properties dealing with the projected shape on the
	// projection plane
	public static final int INTERRUPTED = 0x01000000;
	public static final int TWO_HEMISPHERE = 0x02000000;
	public static final int GLOBULAR = 0x04000000;

	/**
	 * The private constructor blocks instantiation of this constants-only class.
	 */
	private ProjProperties()
	{}
}
