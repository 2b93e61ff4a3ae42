package gov.nasa.giss.util;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * Questions about the platform the application runs on.
 */
public final class PlatformUtils {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private PlatformUtils() {}

	public static boolean isMacintosh() {
		return OS_NAME.startsWith("mac");
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	/**
	 * True on macOS with a Java older than 9, which lacks the java.awt.Desktop application handlers.
	 */
	public static boolean isOldMacintoshAPI() {
		return isMacintosh() && System.getProperty("java.specification.version", "").startsWith("1.");
	}

	/**
	 * True when no display, keyboard or mouse can be used.
	 */
	public static boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}
}
