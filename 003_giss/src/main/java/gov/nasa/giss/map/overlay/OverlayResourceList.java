/*
 * Builds the list of available map overlays by scanning the jar's bundled resources directory and
 * then the overlays subdirectory of the application support directory. createObject opens a file
 * through OverlayFactory, and createSetEntry wraps the result in an OverlayResourceListEntry,
 * refusing any object that is not a MapOverlay.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.map.OverlayFactory;
import gov.nasa.giss.util.ResourceList;
import gov.nasa.giss.util.ResourceListEntry;

import java.io.File;

/**
 * Manage a list of overlay resources.
 */
public class OverlayResourceList extends ResourceList
{
	// Static data ~~~~~~~~~~~~~~~

	/** Description of resource objects. */
	private static final String RESOURCE_DESC = "map overlay";

	/** Plural version of resource description. */
	private static final String RESOURCE_DESC_PLURAL = "map overlays";

	/** Directory in this jar containing resources. */
	private static final String RESOURCES_DIR = "resources";

	/** Name of the (hardcoded) sub-directory to scan for objects. */
	private static final String APP_SUPPORT_DIR = "overlays";


	// Methods ~~~~~~~~~~~~~~~~~~~~

	/** Constructor. */
	public OverlayResourceList()
	{
		super(new OverlayFilenameFilter());

		// Get list contents from files in jar subdirectory.
		scanJarDirectory(OverlayResourceList.class, RESOURCES_DIR);

		// Add overlay files from the "overlays" directory within the App Support Dir.
		scanAppSupportDirectory(APP_SUPPORT_DIR);
	}


	/** Return a description of the resource objects. */
	@Override
	public String getResourceDescription()
	{
		return RESOURCE_DESC;
	}


	/** Return a plural version of the resource description. */
	@Override
	public String getResourceDescriptionPlural()
	{
		return RESOURCE_DESC_PLURAL;
	}


	/** Get the (hardcoded) sub-directory name to scan for objects. */
	@Override
	public String getAppSupportDirectoryName()
	{
		return APP_SUPPORT_DIR;
	}


	/** Create an overlay object from a file.
	 *  Returns null if the object could not be created. */
	@Override
	protected Object createObject(File f)
	{
		Object object = null;

		// Any exception from OverlayFactory.open is caught and reported on standard error, so a
		// bad file makes this method return null instead of throwing.
		try
		{
			object = OverlayFactory.open(f);	
		}
		catch (Exception exc)
		{
			System.err.printf("WARNING: Could not create object: %s%n", exc.toString());
		}

		return object;
	}


	/** Create and return an OverlayResourceListEntry. */
	@Override
	protected ResourceListEntry createSetEntry(ResourceListEntry.LocType loctype, Object link, Object object)
	{
		// A null object passes this check, so an entry can still be made for a file whose overlay
		// could not be opened.
		if(object != null && !(object instanceof MapOverlay))
			throw new IllegalArgumentException("Object is not a " + getResourceDescription());

		return new OverlayResourceListEntry(loctype, link, object);
	}

}
