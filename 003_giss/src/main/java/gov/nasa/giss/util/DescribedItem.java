package gov.nasa.giss.util;

/**
 * An item, typically an enum constant, that carries a human-readable description and can tell
 * whether a piece of text (its name, description or another identifier) names it.
 */
public interface DescribedItem {

	/** Return the description shown to users. */
	public String getDescription();

	/** Return true if the text names this item. */
	public boolean matches(String text);
}
