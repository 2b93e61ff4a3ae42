/*
 * Stores named preference values in a sorted map, where a value may itself be a nested group of
 * the same type reached through colon-separated keys. `get` walks the groups and throws if a path
 * segment is missing or is not a group, and the typed getters reject missing or wrongly typed
 * values. `set` creates any missing groups, while most typed setters require an existing value of
 * the same type, so defaults must be stored with `set` first.
 */
package gov.nasa.giss.prefs;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.text.StringUtils;

import java.awt.Color;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class PreferencesHash {
	
	protected static final Boolean TRUE = Boolean.TRUE;
	protected static final Boolean FALSE = Boolean.FALSE;

	public String getName() {return name_;}
	public void setName(String name) {name_ = name;}
	
	/**
	 * Holds only the top-level keys in sorted order. The set is the map's live view.
	 */
	public Set<String> keySet() {return phash_.keySet();}
	
	public boolean containsKey(String key) {
		return phash_.containsKey(key);
	}
	
	// Keys may address nested groups as "group:key" or "group:subgroup:key".
	public Object get(String key) {
		Objects.requireNonNull(key, "Property key cannot be null.");
		int divider = key.indexOf(':');
		// A missing key returns null; the typed getters then throw IllegalArgumentException.
		if (divider < 0) {
			return phash_.get(key);
		}
		// For "a:b:c:d", key1 is "a", key2 is "b" and key3 is "c:d". The final `get` splits key3
		// again, so deeper paths resolve by recursion.
		String key1 = key.substring(0, divider);
		String key2 = key.substring(divider + 1);
		String key3 = null;
		int seconddivider = key2.indexOf(':');
		if (seconddivider > -1) {
			key3 = key2.substring(seconddivider + 1);
			key2 = key2.substring(0, seconddivider);
		}
		// A missing or non-group first segment makes `getGroup` throw instead of returning null.
		if (key3 == null) return getGroup(key1).get(key2);
		return getGroup(key1).getGroup(key2).get(key3);
	}
	
	public PreferencesHash getGroup(String key) {
		Object o = get(key);
		if (!(o instanceof PreferencesHash)) {
			throw new IllegalArgumentException("Not a property group: " + key);
		}
		return (PreferencesHash) o;
	}
	
	/**
	 * Throws for a missing key as well as a wrong type, because null fails the `instanceof` test.
	 */
	public boolean getBoolean(String key) {
		Object o = get(key);
		if (!(o instanceof Boolean)) {
			throw new IllegalArgumentException("Not a boolean property: " + key);
		}
		try {return (Boolean) o;}
		catch (Exception exc) {
			throw new IllegalArgumentException("Not a boolean property: " + key);
		}
	}
	
	public Color getColor(String key) {
		Object o = get(key);
		if (!(o instanceof Color)) {
			throw new IllegalArgumentException("Not a color property: " + key);
		}
		try {return (Color) o;}
		catch (Exception exc) {
			throw new IllegalArgumentException("Not a color property: " + key);
		}
	}
	
	/**
	 * Only a stored Double passes; an Integer or Float value is rejected, not widened.
	 */
	public double getDouble(String key) {
		Object o = get(key);
		if (!(o instanceof Double)) {
			throw new IllegalArgumentException("Not a double property: " + key);
		}
		try {return (Double) o;}
		catch (Exception exc) {
			throw new IllegalArgumentException("Not a double property: " + key);
		}
	}
	
	public float getFloat(String key) {
		Object o = get(key);
		if (!(o instanceof Float)) {
			throw new IllegalArgumentException("Not a float property: " + key);
		}
		try {return (Float) o;}
		catch (Exception exc) {
			throw new IllegalArgumentException("Not a float property: " + key);
		}
	}
	
	public int getInt(String key) {
		Object o = get(key);
		if (!(o instanceof Integer)) {
			throw new IllegalArgumentException("Not an integer property: " + key);
		}
		try {return (Integer) o;}
		catch (Exception exc) {
			throw new IllegalArgumentException("Not an integer property: " + key);
		}
	}
	
	/**
	 * Accepts any stored type through `toString`, so a Color or a group gives its string form.
	 * Only a missing key, where `o` is null, reaches the catch.
	 */
	public String getString(String key) {
		Object o = get(key);
		try {return o.toString();}
		catch (Exception exc) {
			throw new IllegalArgumentException("Not a string property: " + key);
		}
	}
	
	/**
	 * Does no type check. Missing intermediate groups are created and named after their segment,
	 * so `set("view:grid:on", v)` builds the view and grid groups.
	 */
	public void set(String key, Object value) {
		Objects.requireNonNull(key, "Property key cannot be null.");
		int divider = key.indexOf(':');
		if (divider < 0) {
			phash_.put(key, value);
			return;
		}
		String key1 = key.substring(0, divider);
		String key2 = key.substring(divider + 1);
		Object o1 = get(key1);
		if (o1 == null) {
			o1 = new PreferencesHash();
			((PreferencesHash) o1).setName(key1);
			phash_.put(key1, o1);
		}
		else if (!(o1 instanceof PreferencesHash)) {
			throw new IllegalArgumentException("Not a property group: " + key1);
		}
		((PreferencesHash) o1).set(key2, value);
	}
	
	public void setGroup (String key, PreferencesHash group) {
		set(key, group);
	}
	
	/**
	 * Stores the value without requiring an existing entry, unlike the color, double, float, int
	 * and string setters.
	 */
	public void setBoolean(String key, boolean bvalue) {
		set(key, bvalue);
	}
	
	/**
	 * Null or empty text means false, and exactly "1" or "T" mean true. Any other text goes to
	 * `Boolean.valueOf`, which is true only for "true" in any case, so "yes" or "t" give false.
	 */
	public void setBoolean(String key, String svalue) {
		if (svalue == null || svalue.length() == 0) setBoolean(key, false);
		else if (svalue.equals("1") || svalue.equals("T")) setBoolean(key, true);
		else setBoolean(key, Boolean.valueOf(svalue).booleanValue());
	}
	
	/**
	 * Requires an existing Color under the key. A missing key fails the `instanceof` test and
	 * throws.
	 */
	public void setColor(String key, Color cvalue) {
		Objects.requireNonNull(key, "Property key cannot be null.");
		Object oldValue = get(key);
		if (!(oldValue instanceof Color)) {
			throw new IllegalArgumentException("Property " + key + " not a color.");
		}
		set(key, cvalue);
	}
	
	/**
	 * Throws if parsing fails or returns null, before `setColor` checks the existing value.
	 */
	public void setColor(String key, String svalue) {
		Color c = null;
		try {c = ColorUtils.parseColor(svalue);}
		catch (Exception exc) {
			throw new IllegalArgumentException("Could not create Color from " + svalue);
		}
		if (c == null) {
			throw new IllegalArgumentException("Could not create Color from " + svalue);
		}
		setColor(key, c);
	}
	
	/**
	 * Passes the result of `parseColor` through without the null check that `setColor(String,
	 * String)` applies.
	 */
	protected static Color createColor(String s) {
		try {return ColorUtils.parseColor(s);}
		catch (Exception exc) {
			throw new IllegalArgumentException("Could not create Color from " + s);
		}
	}
	
	/**
	 * The key must already hold a Double. A missing key throws with its own message.
	 */
	public void setDouble(String key, double dvalue) {
		Object oldValue = get(key);
		if (oldValue == null) {
			throw new IllegalArgumentException("No property key " + key);
		}
		if (!(oldValue instanceof Double)) {
			throw new IllegalArgumentException("Property " + key + " not a double.");
		}
		set(key, new Double(dvalue));
	}
	
	/**
	 * Any failure, including a missing key or a wrong type, is printed to standard error and
	 * swallowed, so the stored value stays unchanged.
	 */
	public void setDouble(String key, String svalue) {
		try {setDouble(key, StringUtils.parseDouble(svalue));}
		catch (Exception exc) {
			System.err.printf("WARNING: Could not set pref %s using double %s%n",key,svalue);
		}
	}
	
	public void setFloat(String key, float fvalue) {
		Object oldValue = get(key);
		if (oldValue == null) {
			throw new IllegalArgumentException("No property key " + key);
		}
		if (!(oldValue instanceof Float)) {
			throw new IllegalArgumentException("Property " + key + " not a float.");
		}
		set(key, new Float(fvalue));
	}
	
	public void setFloat(String key, String svalue) {
		// The text is parsed as a double and then narrowed to a float.
		try {setFloat(key, (float) StringUtils.parseDouble(svalue));}
		catch (Exception exc) {
			System.err.printf("WARNING: Could not set pref %s using float %s%n",key,svalue);
		}
	}
	
	public void setInt(String key, int ivalue) {
		Object oldValue = get(key);
		if (oldValue == null) {
			throw new IllegalArgumentException("No property key " + key);
		}
		if (!(oldValue instanceof Integer)) {
			throw new IllegalArgumentException("Property " + key + " not an integer.");
		}
		set(key, new Integer(ivalue));
	}
	
	public void setInt(String key, String svalue) {
		// `new Integer` accepts only decimal integer text, so "2.5" or "" fails and is only
		// logged.
		try {setInt(key, new Integer(svalue).intValue());}
		catch (Exception exc) {
			System.err.printf("WARNING: Could not set pref %s using int %s%n",key,svalue);

		}
	}
	
	/**
	 * The key must already hold a String. A null `svalue` is accepted and stored.
	 */
	public void setString(String key, String svalue) {
		Object oldValue = get(key);
		if (oldValue == null) {
			throw new IllegalArgumentException("No property key " + key);
		}
		if (!(oldValue instanceof String)) {
			throw new IllegalArgumentException("Property " + key + " not a string.");
		}
		set(key, svalue);
	}
	
	protected PreferencesHash() {};

	/**
	 * TreeMap keeps keys in sorted order. Values are plain objects or nested PreferencesHash
	 * groups.
	 */
	private TreeMap<String, Object> phash_ = new TreeMap<String, Object>();
	/**
	 * Empty by default. Groups created by `set` receive their path segment as their name.
	 */
	private String name_ = "";
	
}
