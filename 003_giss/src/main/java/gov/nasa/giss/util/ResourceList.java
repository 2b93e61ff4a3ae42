package gov.nasa.giss.util;

import java.awt.Component;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ordered list of resources (such as color tables or map overlays) read from files: those
 * bundled in a directory of the application jar, those in a subdirectory of the user's
 * application support directory, and those added during the session. Subclasses say which files
 * to take, through the FilenameFilter, and how to turn a file into an object.
 */
public abstract class ResourceList
{
	// Static data ~~~~~~~~~~~~~~~

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Name of the application support directory within the user's home directory. */
	private static final String APP_SUPPORT_DIR = ".giss";


	// Member variables ~~~~~~~~~~~~~~~

	private final FilenameFilter filter_;

	private final ArrayList<ResourceListEntry> entries_ = new ArrayList<ResourceListEntry>();

	private final ArrayList<ResourceListDataListener> listeners_ = new ArrayList<ResourceListDataListener>();


	// Methods ~~~~~~~~~~~~~~~~~~~~~~~~

	/** Construct an empty list that takes the files the filter accepts. */
	protected ResourceList(FilenameFilter filter)
	{
		filter_ = filter;
	}


	/** Return a description of the resource objects. */
	public abstract String getResourceDescription();

	/** Return a plural version of the resource description. */
	public abstract String getResourceDescriptionPlural();

	/** Get the sub-directory name of the application support directory holding the resources. */
	public abstract String getAppSupportDirectoryName();

	/** Create a resource object from a file. Returns null if the object could not be created. */
	protected abstract Object createObject(File f);

	/** Create the list entry for an object found at the given location. */
	protected abstract ResourceListEntry createSetEntry(ResourceListEntry.LocType loctype, Object link, Object object);


	/** Return the user's application support directory, in the user's home directory. */
	private static File getAppSupportDirectory()
	{
		return new File(System.getProperty("user.home"), APP_SUPPORT_DIR);
	}


	/**
	 * Add an entry for each accepted file in a directory of the jar (or class directory) that
	 * holds the class. The directory name is relative to the class's package.
	 */
	public void scanJarDirectory(Class<?> c, String dirname)
	{
		URL url = c.getResource(dirname);
		if (url == null)
		{
			LOGGER.warn("No {} directory {}", getResourceDescriptionPlural(), dirname);
			return;
		}

		try
		{
			if ("jar".equals(url.getProtocol()))
			{
				// Bundled files are copied out of the jar so that createObject can read a file.
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				String prefix = conn.getEntryName() + "/";
				JarFile jar = conn.getJarFile();
				ArrayList<String> names = new ArrayList<String>();
				for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); )
				{
					String ename = en.nextElement().getName();
					if (ename.startsWith(prefix) && ename.indexOf('/', prefix.length()) < 0
							&& filter_.accept(null, ename.substring(prefix.length())))
						names.add(ename.substring(prefix.length()));
				}
				names.sort(null);

				File tmpdir = Files.createTempDirectory("resources").toFile();
				tmpdir.deleteOnExit();
				for (String name : names)
				{
					URL link = c.getResource(dirname + "/" + name);
					File f = new File(tmpdir, name);
					try (InputStream in = link.openStream())
					{
						Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					f.deleteOnExit();
					add(entries_.size(), createSetEntry(ResourceListEntry.LocType.JAR, link, createObject(f)));
				}
			}
			else
			{
				File dir = new File(url.toURI());
				for (File f : listFiles(dir))
					add(entries_.size(), createSetEntry(ResourceListEntry.LocType.JAR, f.toURI().toURL(), createObject(f)));
			}
		}
		catch (IOException | URISyntaxException exc)
		{
			LOGGER.warn("Could not scan {}: {}", url, exc.toString());
		}
	}


	/** Add an entry for each accepted file in a sub-directory of the application support directory. */
	public void scanAppSupportDirectory(String dirname)
	{
		File dir = new File(getAppSupportDirectory(), dirname);
		if (!dir.isDirectory())
			return;

		for (File f : listFiles(dir))
			add(entries_.size(), createSetEntry(ResourceListEntry.LocType.USERLIB, f, createObject(f)));
	}


	/** Return the accepted files of a directory, sorted by name. */
	private File[] listFiles(File dir)
	{
		File[] files = dir.listFiles(filter_);
		if (files == null)
			return new File[0];

		Arrays.sort(files);
		return files;
	}


	/**
	 * Add session entries for a list of files, each at its alphabetical place among the
	 * entries. A file whose object can't be created is reported in a dialog over the component.
	 */
	public void addAlphabetic(Component parent, List<File> files)
	{
		for (File f : files)
		{
			Object object = createObject(f);
			if (object == null)
			{
				JOptionPane.showMessageDialog(parent, "Could not open " + getResourceDescription() + " " + f.getName(),
						"Error", JOptionPane.ERROR_MESSAGE);
				continue;
			}

			ResourceListEntry entry = createSetEntry(ResourceListEntry.LocType.SESSION, f, object);
			int index = 0;
			while (index < entries_.size() && entries_.get(index).getName().compareToIgnoreCase(entry.getName()) <= 0)
				index++;
			add(index, entry);
		}
	}


	/** Insert an entry and tell the listeners. */
	private void add(int index, ResourceListEntry entry)
	{
		entries_.add(index, entry);

		ResourceListDataEvent e = new ResourceListDataEvent(this, index, index);
		for (ResourceListDataListener l : listeners_)
			l.intervalAdded(e);
	}


	public void addListDataListener(ResourceListDataListener l)
	{
		listeners_.add(l);
	}


	public void removeListDataListener(ResourceListDataListener l)
	{
		listeners_.remove(l);
	}


	/** Return the number of entries. */
	public int getSize()
	{
		return entries_.size();
	}


	public String getName(int index)
	{
		return entries_.get(index).getName();
	}


	public ResourceListEntry.LocType getLocType(int index)
	{
		return entries_.get(index).getLocType();
	}


	/** Return the object created for an entry, or null if it could not be created. */
	public Object getBackingObject(int index)
	{
		return entries_.get(index).getObject();
	}
}
