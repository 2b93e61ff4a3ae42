/*
 * Sets up Panoply's macOS integration once per run. The private constructor sets Apple-specific
 * AWT system properties, requests the shared Sources frame, registers one adapter object as the
 * About, Open Files, Preferences and Quit handler, and then reveals the shared hidden frame.
 * Callers use initiate(), which forces the lazily created singleton and returns whether handler
 * registration succeeded. Registration goes through reflection, using either the com.apple.eawt
 * API or the java.awt.Desktop API as PlatformUtils.isOldMacintoshAPI() decides.
 */
package gov.nasa.giss.panoply.macos;

import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Desktop;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PanMacApplication {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Written only by the constructor, and read by initiate(); it stays false when the chosen
	 * registration path fails.
	 */
	private static boolean success_ = false;
	
	/**
	 * Holder idiom: the JVM creates INSTANCE on first access under its class-initialization lock,
	 * so the constructor runs at most once even with concurrent callers. If the constructor
	 * throws, the first access gets an ExceptionInInitializerError and later accesses get a
	 * NoClassDefFoundError.
	 */
	private static class Singleton {
		private static final PanMacApplication INSTANCE = new PanMacApplication();
	}
	
	/**
	 * On a non-Mac platform this does not return false: the constructor's exception surfaces as a
	 * class-initialization error.
	 */
	public static boolean initiate() {
		// Touching the singleton triggers the one-time setup.
		PanMacApplication instance = Singleton.INSTANCE;
		return success_;
	}

	private PanMacApplication() {
		if(!PlatformUtils.isMacintosh())
			throw new RuntimeException("Cannot create macOS object on this platform.");

		// The properties are set before this constructor asks for any frame.
		initProperties();
		
		PanSourcesFrame.getSharedInstance();
		
		// Which dispatch method to try depends on info determined inside PlatformUtils.
		success_ = (PlatformUtils.isOldMacintoshAPI() ? initJava8Adapter() : initJava9Adapter());
		if(!success_) {
			LOGGER.error("Failed creating appropriate desktop adapter.");
		}
		
		// Runs whether or not registration succeeded, so the hidden frame appears even without
		// handlers.
		PanHiddenMacFrame.getSharedInstance().reveal();
	}
	
	private final void initProperties() {
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Panoply");

		System.setProperty("apple.awt.showGrowBox", "true");   // force grow box
		
	    System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("apple.awt.antialiasing", "true");
		System.setProperty("apple.awt.textantialiasing", "true");
		System.setProperty("apple.awt.rendering", "VALUE_RENDER_QUALITY");
		System.setProperty("apple.awt.fractionalmetrics", "VALUE_FRACTIONALMETRICS_ON");
		// setProperty can throw, for example a SecurityException under a security manager; the
		// failure is swallowed, and its stack trace is printed only at trace level.
		try {
			System.setProperty("apple.awt.graphics.UseQuartz","true");
		}
		catch(Exception exc) {
			if(LOGGER.isTraceEnabled())
				exc.printStackTrace();
		}
	}

    private final boolean initJava8Adapter() {
	    try {
		    // Looked up by name, so this class loads on JVMs without com.apple.eawt; a missing
		    // class lands in the ClassNotFoundException branch.
		    Class<?> appClass = Class.forName("com.apple.eawt.Application");

		    Object application = appClass.getConstructor().newInstance();
		    
		    Class<?> adapterClass = Class.forName("gov.nasa.giss.panoply.desktop.PanMacDesktopAdapter");
		    Object adapter = adapterClass.getConstructor().newInstance();  // Notice: constructing outside the context of the event dispatcher Thread.
		    
		    // The same adapter is passed to all four setters, so it must implement every handler
		    // interface. If it does not, invoke throws IllegalArgumentException, the generic catch
		    // returns false, and the setters already called stay registered.
		    appClass.getMethod("setAboutHandler",       Class.forName("com.apple.eawt.AboutHandler"))      .invoke(application, adapter);
		    appClass.getMethod("setOpenFileHandler",    Class.forName("com.apple.eawt.OpenFilesHandler"))  .invoke(application, adapter);
		    appClass.getMethod("setPreferencesHandler", Class.forName("com.apple.eawt.PreferencesHandler")).invoke(application, adapter);
		    appClass.getMethod("setQuitHandler",        Class.forName("com.apple.eawt.QuitHandler"))       .invoke(application, adapter);
		    
		    return true;
	    }
	    catch(IllegalAccessException exc) {
	    	LOGGER.warn("Could not load macOS Java adapters: IllegalAccessException.");
	    }
	    catch(NoClassDefFoundError err) {
	    	LOGGER.warn("Could not load macOS Java adapters: NoClassDefFoundError.");
	    }
	    catch(ClassNotFoundException cnfe) {
	    	LOGGER.warn("Could not load macOS Java adapters: ClassNotFoundException.");
	    }
	    catch(Exception exc) {
	    	LOGGER.warn("Could not load macOS Java adapters.");
	    	if(LOGGER.isTraceEnabled())
	    		exc.printStackTrace();
	    }
	    
	    return false;
    }

	private final boolean initJava9Adapter() {
	    try {
		    Class<?> appClass = Class.forName("java.awt.Desktop");
		    // getDesktop is static, so it is invoked with a null receiver.
		    Method method = appClass.getMethod("getDesktop");
		    Desktop desktop = (Desktop)method.invoke(null);
		    
		    Class<?> adapterClass = Class.forName("gov.nasa.giss.panoply.desktop.PanJ9DesktopAdapter");
		    Object adapter = adapterClass.getConstructor().newInstance();  // Notice: constructing outside the context of the event dispatcher Thread.
		    
		    appClass.getMethod("setAboutHandler",       Class.forName("java.awt.desktop.AboutHandler"))      .invoke(desktop, adapter);
		    appClass.getMethod("setOpenFileHandler",    Class.forName("java.awt.desktop.OpenFilesHandler"))  .invoke(desktop, adapter);
		    appClass.getMethod("setPreferencesHandler", Class.forName("java.awt.desktop.PreferencesHandler")).invoke(desktop, adapter);
		    appClass.getMethod("setQuitHandler",        Class.forName("java.awt.desktop.QuitHandler"))       .invoke(desktop, adapter);

		    return true;
	    }
	    catch(IllegalAccessException exc) {
	    	LOGGER.warn("Could not load Java 9 Desktop adapters: IllegalAccessException.");
	    	if(LOGGER.isTraceEnabled())
	    		exc.printStackTrace();
	    }
	    catch(NoClassDefFoundError err) {
	    	LOGGER.warn("Could not load Java 9 Desktop adapters: NoClassDefFoundError.");
	    }
	    catch(ClassNotFoundException cnfe) {
	    	LOGGER.warn("Could not load Java 9 Desktop adapters: ClassNotFoundException.");
	    }
	    catch(Exception exc) {
	    	LOGGER.warn("Could not load Java 9 Desktop adapters.");
	    	if(LOGGER.isTraceEnabled())
	    		exc.printStackTrace();
	    }

	    return false;
    }
	
}
