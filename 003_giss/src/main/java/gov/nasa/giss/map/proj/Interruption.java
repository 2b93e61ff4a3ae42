package gov.nasa.giss.map.proj;

/**
 * Layouts of the gores of the interrupted pseudocylindric maps. Each gore is {west edge, central
 * meridian, east edge} in degrees relative to the map's central meridian; the gores of a
 * hemisphere cover [-180, 180] from west to east.
 */
public enum Interruption
{
	NONE("None",
			new double[][] { { -180.0, 0.0, 180.0 } },
			new double[][] { { -180.0, 0.0, 180.0 } }),
	CONTINENTS_MCBRYDE("Continents (McBryde)",
			new double[][] { { -180.0, -100.0, -40.0 }, { -40.0, 30.0, 180.0 } },
			new double[][] { { -180.0, -160.0, -100.0 }, { -100.0, -60.0, -20.0 },
					{ -20.0, 20.0, 80.0 }, { 80.0, 140.0, 180.0 } }),
	CONTINENTS_BAKER("Continents (Baker)",
			new double[][] { { -180.0, -100.0, -20.0 }, { -20.0, 80.0, 180.0 } },
			new double[][] { { -180.0, -120.0, -60.0 }, { -60.0, 20.0, 100.0 },
					{ 100.0, 140.0, 180.0 } });

	private final String label_;
	private final double[][] north_;
	private final double[][] south_;

	private Interruption(String label, double[][] north, double[][] south)
	{
		label_ = label;
		north_ = north;
		south_ = south;
	}

	/**
	 * Return the gores of the northern or southern hemisphere.
	 */
	double[][] getGores(boolean north)
	{
		return north ? north_ : south_;
	}

	@Override
	public String toString()
	{
		return label_;
	}
}
