package gov.nasa.giss.panoply.prefs;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.panoply.util.PanParameterKeys;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.prefs.PreferencesHash;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's preferences. Every key starts with the default from resources/defaults.txt (so the
 * typed getters and setters find a value of the right type); the values saved in the user's
 * folder (~/.giss/) are then read over them. save() writes every preference back, together with
 * the color-table and projection favorites.
 */
public class PanPreferences extends PreferencesHash {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Folder for the user's files, in the home folder (shared with the resource lists). */
	private static final String APP_SUPPORT_DIR = ".giss";

	/** Name of the preferences file in that folder. */
	private static final String PREFS_FILE = "viewer-prefs.xml";

	private static final String DEFAULTS_RESOURCE = "resources/defaults.txt";

	/** Holder idiom: the preferences are read on the first getSharedInstance call. */
	private static class Singleton {
		private static final PanPreferences INSTANCE = new PanPreferences(getDefaultStoreFile());
	}

	public static PanPreferences getSharedInstance() {
		return Singleton.INSTANCE;
	}

	/** The file the shared preferences are stored in: ~/.giss/viewer-prefs.xml. */
	public static File getDefaultStoreFile() {
		return new File(new File(System.getProperty("user.home"), APP_SUPPORT_DIR), PREFS_FILE);
	}

	private final File storeFile_;

	/** Type of each default, by full key, in the order of the defaults file. */
	private final Map<String, String> defaultTypes_ = new LinkedHashMap<>();

	/** What was last written to or read from the store, to skip saving when nothing changed. */
	private String lastStored_ = null;

	/**
	 * Preferences with the defaults, then whatever the store file holds (if it exists).
	 */
	public PanPreferences(File storeFile) {
		storeFile_ = storeFile;
		setName("preferences");
		loadDefaults();
		if (storeFile_.exists()) {
			try {
				read();
			} catch (Exception exc) {
				LOGGER.warn("Could not read preferences from {}: {}", storeFile_, exc.toString());
			}
		}
	}

	// Defaults ~~~~~~~~~~~~~~~~~~~~~~~

	private void loadDefaults() {
		try (InputStream in = PanPreferences.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
			if (in == null) throw new IOException("Missing resource " + DEFAULTS_RESOURCE);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("#")) continue;
				String[] parts = t.split("\\s+", 3);
				String value = (parts.length > 2) ? parts[2] : "";
				set(parts[1], parseValue(parts[0], value));
				defaultTypes_.put(parts[1], parts[0]);
			}
		} catch (IOException exc) {
			throw new IllegalStateException("Could not read the default preferences", exc);
		}
	}

	/**
	 * The typed value of a preference given as text.
	 *
	 * @throws IllegalArgumentException for an unknown type or text that isn't of that type
	 */
	private static Object parseValue(String type, String text) {
		String s = text.trim();
		switch (type) {
			case "boolean":
				if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
				if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
				throw new IllegalArgumentException("Not a boolean: " + text);
			case "int":
				try {
					return Integer.valueOf(s);
				} catch (NumberFormatException exc) {
					throw new IllegalArgumentException("Not an int: " + text);
				}
			case "float":
				try {
					return Float.valueOf(s);
				} catch (NumberFormatException exc) {
					throw new IllegalArgumentException("Not a float: " + text);
				}
			case "double":
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException exc) {
					throw new IllegalArgumentException("Not a double: " + text);
				}
			case "color":
				Color c = ColorUtils.parseColor(s);
				if (c == null) throw new IllegalArgumentException("Not a color: " + text);
				return c;
			case "string":
				return text;
			default:
				throw new IllegalArgumentException("Unknown preference type " + type);
		}
	}

	/** The type name under which a value is stored. */
	private static String typeOf(Object value) {
		if (value instanceof Boolean) return "boolean";
		if (value instanceof Integer) return "int";
		if (value instanceof Float) return "float";
		if (value instanceof Double) return "double";
		if (value instanceof Color) return "color";
		return "string";
	}

	private static String textOf(Object value) {
		if (value instanceof Color) return ColorUtils.toHexString((Color) value);
		return String.valueOf(value);
	}

	// Values ~~~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * As PreferencesHash.get; the overlay preference, stored by name, is looked up in the
	 * overlay list on first use and then held as the MapOverlay itself (null if no overlay has
	 * that name).
	 */
	@Override
	public Object get(String key) {
		Object o = super.get(key);
		if (o instanceof String && PanParameterKeys.P_LON_LAT_OVERLAY_NAME[0].equals(key)) {
			MapOverlay overlay = findOverlay((String) o);
			if (overlay != null) set(key, overlay);
			return overlay;
		}
		return o;
	}

	private static MapOverlay findOverlay(String name) {
		OverlayResourceList list = PanUtils.getOverlayResourceList();
		for (int i = 0; i < list.getSize(); i++) {
			if (list.getName(i).equalsIgnoreCase(name) && list.getBackingObject(i) instanceof MapOverlay)
				return (MapOverlay) list.getBackingObject(i);
		}
		LOGGER.warn("No map overlay named {}", name);
		return null;
	}

	// Store ~~~~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * Write every preference, and the color-table and projection favorites, to the store file.
	 * Nothing is written when nothing changed since the last read or write. The values are
	 * gathered on the event thread, where the windows change them, so that a save from another
	 * thread (the background saver) sees no half-made change.
	 */
	public void save() {
		String text;
		if (EventQueue.isDispatchThread()) {
			text = formatStore();
		} else {
			AtomicReference<String> ref = new AtomicReference<>();
			try {
				EventQueue.invokeAndWait(() -> ref.set(formatStore()));
			} catch (InterruptedException | InvocationTargetException exc) {
				LOGGER.error("Could not gather preferences: {}", exc.toString());
				return;
			}
			text = ref.get();
		}
		if (text != null) write(text);
	}

	/** The store file's text for the current values; null if it could not be made. */
	private String formatStore() {
		Element root = new Element("preferences");
		addPrefElements(root, this, "");
		for (PanColorTableInfo info : PanColorTablePrefs.getSharedInstance().getInfoArray()) {
			Element e = new Element("ctable");
			e.setAttribute("name", info.getName());
			e.setAttribute("favorite", Boolean.toString(info.isFavorite()));
			root.addContent(e);
		}
		for (PanProjectionInfo info : PanProjectionPrefs.getSharedInstance().getInfoArray()) {
			Element e = new Element("projection");
			e.setAttribute("name", info.getName());
			e.setAttribute("favorite", Boolean.toString(info.isFavorite()));
			for (int i = 0; i < PanProjectionInfo.PARAM_COUNT; i++) {
				if (info.getParam(i) != null) e.setAttribute("param" + i, info.getParam(i));
			}
			root.addContent(e);
		}

		StringWriter sw = new StringWriter();
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), sw);
		} catch (IOException exc) {
			LOGGER.error("Could not format preferences: {}", exc.toString());
			return null;
		}
		return sw.toString();
	}

	private synchronized void write(String text) {
		if (text.equals(lastStored_)) return;
		try {
			File dir = storeFile_.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Cannot create folder " + dir);
			File tmp = new File(dir, storeFile_.getName() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			Files.move(tmp.toPath(), storeFile_.toPath(), StandardCopyOption.REPLACE_EXISTING);
			lastStored_ = text;
			LOGGER.debug("Preferences saved to {}", storeFile_);
		} catch (IOException exc) {
			LOGGER.error("Could not save preferences to {}: {}", storeFile_, exc.toString());
		}
	}

	private static void addPrefElements(Element root, PreferencesHash hash, String prefix) {
		for (String k : hash.keySet()) {
			String key = prefix + k;
			Object value = hash.get(k);
			if (value instanceof PreferencesHash) {
				addPrefElements(root, (PreferencesHash) value, key + ":");
			} else if (value != null) {
				Element e = new Element("pref");
				e.setAttribute("key", key);
				e.setAttribute("type", typeOf(value));
				e.setAttribute("value", textOf(value));
				root.addContent(e);
			}
		}
	}

	/**
	 * Read the store file over the current values. A saved value is parsed as the type of the
	 * key's default when there is one (a value that doesn't parse keeps the default), else as the
	 * type it was saved with.
	 */
	private void read() throws Exception {
		Document doc = new SAXBuilder().build(storeFile_);
		Element root = doc.getRootElement();
		for (Element e : root.getChildren()) {
			switch (e.getName()) {
				case "pref":
					String key = e.getAttributeValue("key");
					String value = e.getAttributeValue("value", "");
					String type = defaultTypes_.get(key);
					if (type == null) type = e.getAttributeValue("type", "string");
					try {
						set(key, parseValue(type, value));
					} catch (IllegalArgumentException exc) {
						LOGGER.warn("Saved preference {} ignored: {}", key, exc.getMessage());
					}
					break;
				case "ctable":
					PanColorTablePrefs.getSharedInstance().initColorTableFromElement(e);
					break;
				case "projection":
					PanProjectionPrefs.getSharedInstance().initProjectionFromElement(e);
					break;
				default:
					LOGGER.debug("Unknown element {} in preferences", e.getName());
			}
		}
		StringWriter sw = new StringWriter();
		new XMLOutputter(Format.getPrettyFormat()).output(doc, sw);
		lastStored_ = sw.toString();
	}
}
