package gov.nasa.giss.util;

import java.io.File;
import java.net.URL;

/**
 * One entry of a ResourceList: where the resource came from, the link to its source (a URL for a
 * bundled resource, a File otherwise) and the object created from it, which may be null.
 */
public class ResourceListEntry
{
	/** Where a resource was found. */
	public enum LocType
	{
		/** Built in to the code. */
		INCODE,
		/** Bundled in the application jar. */
		JAR,
		/** A file in the user's library (the application support directory). */
		USERLIB,
		/** A file added during this session. */
		SESSION
	}


	// Member variables ~~~~~~~~~~~~~~~

	private final LocType locType_;

	private final Object link_;

	private final Object object_;


	// Methods ~~~~~~~~~~~~~~~~~~~~~~~~

	public ResourceListEntry(LocType locType, Object link, Object object)
	{
		locType_ = locType;
		link_ = link;
		object_ = object;
	}


	public LocType getLocType() { return locType_; }

	public Object getObject() { return object_; }


	/** Return the entry's name: that of its object, or else the file name of its link. */
	public String getName()
	{
		if (object_ != null)
			return object_.toString();

		if (link_ instanceof File)
			return ((File) link_).getName();

		String path = ((URL) link_).getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
