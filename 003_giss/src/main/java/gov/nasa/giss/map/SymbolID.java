package gov.nasa.giss.map;

/**
 * Identifies the graphical symbol used to mark points on a map.
 */
public enum SymbolID
{
	CIRCLE,
	SQUARE,
	DIAMOND,
	TRIANGLE
}
