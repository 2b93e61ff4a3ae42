/*
 * Builds the list of available color tables by scanning the jar's bundled resources directory and
 * then the colorbars subdirectory of the application support directory. createObject reads a file
 * through AbstractColorTable.read, and an entry's name is its table's name.
 */
package gov.nasa.giss.graphics;

import gov.nasa.giss.util.ResourceList;
import gov.nasa.giss.util.ResourceListEntry;

import java.awt.Component;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage a list of color table resources.
 */
public class ColorTableResourceList extends ResourceList
{
	// Static data ~~~~~~~~~~~~~~~

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Description of resource objects. */
	private static final String RESOURCE_DESC = "color table";

	/** Plural version of resource description. */
	private static final String RESOURCE_DESC_PLURAL = "color tables";

	/** Directory in this jar containing resources. */
	private static final String RESOURCES_DIR = "resources";

	/** Name of the sub-directory of the application support directory to scan for tables. */
	private static final String APP_SUPPORT_DIR = "colorbars";


	// Member variables ~~~~~~~~~~~~~~~

	/** Absolute paths of the files read so far. */
	private final HashSet<String> read_;

	/** The component over which addAlphabetic is adding tables, while it runs. */
	private Component addingParent_;


	// Methods ~~~~~~~~~~~~~~~~~~~~

	/** Constructor: the bundled tables, then those in the user's colorbars directory. */
	public ColorTableResourceList()
	{
		this(new HashSet<String>());
	}


	/** Scan with a filter that skips the files already read, whose paths go in the set. */
	private ColorTableResourceList(HashSet<String> read)
	{
		super(new ColorTableFilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return super.accept(dir, name) && (dir == null || !read.contains(new File(dir, name).getAbsolutePath()));
			}
		});
		read_ = read;

		scanJarDirectory(ColorTableResourceList.class, RESOURCES_DIR);
		scanAppSupportDirectory(APP_SUPPORT_DIR);
	}


	/**
	 * Add the tables that were put in the user's colorbars directory since it was last scanned;
	 * the Color Tables window calls this when it is shown.
	 */
	public void rescanAppSupportDirectory()
	{
		scanAppSupportDirectory(APP_SUPPORT_DIR);
	}


	/**
	 * Add session tables from files, at their alphabetical places. While this runs, the listeners
	 * told of each added table can ask getAddingParent which component the files were given to
	 * (such as the plot window they were dropped on).
	 */
	@Override
	public void addAlphabetic(Component parent, List<File> files)
	{
		addingParent_ = parent;
		try
		{
			super.addAlphabetic(parent, files);
		}
		finally
		{
			addingParent_ = null;
		}
	}


	/** Return the component given to the addAlphabetic call that is running, or else null. */
	public Component getAddingParent()
	{
		return addingParent_;
	}


	@Override
	public String getResourceDescription()
	{
		return RESOURCE_DESC;
	}


	@Override
	public String getResourceDescriptionPlural()
	{
		return RESOURCE_DESC_PLURAL;
	}


	@Override
	public String getAppSupportDirectoryName()
	{
		return APP_SUPPORT_DIR;
	}


	/** Read a color table from a file. Returns null if the file is not a valid table. */
	@Override
	protected Object createObject(File f)
	{
		read_.add(f.getAbsolutePath());
		try
		{
			return AbstractColorTable.read(f);
		}
		catch (Exception exc)
		{
			LOGGER.warn("Could not read color table {}: {}", f.getName(), exc.toString());
		}
		return null;
	}


	@Override
	protected ResourceListEntry createSetEntry(ResourceListEntry.LocType loctype, Object link, Object object)
	{
		return new ResourceListEntry(loctype, link, object);
	}

}
