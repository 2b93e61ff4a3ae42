/*
 * Represents one leaf in the bookmark tree that points at a local dataset, remote dataset or
 * catalog, held as a type plus a URI. The constructors map either a keyword string or a
 * PanBookmarkType, and a URI, URL, File or String address, through initMe into btype_ and uri_. A
 * String local path is also checked to exist. getName and getAddress build display text from uri_,
 * shortening the home directory to "~" and turning %20 into spaces. open sends uri_ to the
 * PanFileUtils call that matches btype_, and copy rebuilds a bookmark from the type, URI and any
 * explicit name.
 */
package gov.nasa.giss.panoply.bookmarks;

import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.ui.PanFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bookmark to a dataset or catalog on the local file system or on a remote
 * server. The location is given by a URI (which might be embedded in a
 * {@link URL} or {@link java.io.File} object).
 * 
 */
public class PanBookmark extends PanBookmarkNode {

    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public final static String UNNAMED = "Unnamed";

    /**
     * Read once when the class loads; it is the prefix that getName and getAddress replace with
     * "~".
     */
    private static String homeDir_ = System.getProperty("user.home");

    private PanBookmarkType btype_;

    private URI uri_;

    private PanBookmark()
    {
        super();
    }

    public PanBookmark(
        PanBookmarkNode parent,
        PanBookmarkType btype,
        Object address,
        String name)
        throws
            IOException,
            URISyntaxException
    {
        this(btype, address, name);
        // The parent is set only after the other constructor has finished, so an address that
        // fails to resolve throws before the node is attached to any parent.
        super.setParent(parent);
    }

    public PanBookmark(
        String btype,
        Object address,
        String name)
        throws
            IOException,
            URISyntaxException
    {
        super();

        Objects.requireNonNull(btype, "Null bookmark type");

        // The keyword match is case sensitive: "local" and "file" both give LOCAL_DATASET, and any
        // other spelling or case throws IllegalArgumentException.
        if("local".equals(btype) || "file".equals(btype) )
        {
            initMe(PanBookmarkType.LOCAL_DATASET,
                   address,
                   name);
        }
        else if("remote".equals(btype))
        {
            initMe(PanBookmarkType.REMOTE_DATASET,
                   address,
                   name);
        }
        else if("catalog".equals(btype))
        {
            initMe(PanBookmarkType.CATALOG,
                   address,
                   name);
        }
        else
        {
            throw new IllegalArgumentException(
                "Uknown bookmark type");
        }
    }

    public PanBookmark(
        PanBookmarkType btype,
        Object address,
        String name)
        throws
            IOException,
            URISyntaxException
    {
        super();
        initMe(   btype,
                  address,
                  name);
    }

    private final void initMe(
        PanBookmarkType btype,
        Object address,
        String name)
        throws
            FileNotFoundException,
            IOException,
            URISyntaxException
    {
        this.btype_ = btype;

        super.setName(name);

        // URI, URL and File addresses are converted without looking at btype, and no existence
        // check is made, so only String local paths are tested on disk. URL.toURI can throw
        // URISyntaxException.
        if (address instanceof URI)
        {
            uri_ = (URI) address;
        }
        else if (address instanceof URL)
        {
            uri_ = ((URL) address).toURI();
        }
        else if (address instanceof File)
        {
            uri_ = ((File) address).toURI();
        }
        else if (address instanceof String)
        {
            String saddress = (String) address;
            URI uri = null;

            switch (btype)
            {
                case LOCAL_DATASET:
                    // Remove a leading "file:" and collapse repeated slashes
                    // before building the file URI.
                    saddress = saddress.replaceFirst("file:", "");
                    saddress = saddress.replaceAll("/+", "/");

                    uri = new URI("file:" + saddress.replace(" ", "%20"));

                    // File(URI) needs a hierarchical file URI; a relative path such as "data/a.nc"
                    // becomes "file:data/a.nc", which is opaque, so this throws
                    // IllegalArgumentException.
                    File f = new File(uri);

                    if (!f.exists())
                    {
                        throw new FileNotFoundException("No local file for address " + address);
                    }

                    this.uri_ = uri;

                    break;

                case REMOTE_DATASET:
                case CATALOG:
                    // Remote and catalog strings are parsed as they stand, with no normalization
                    // and no check that the resource exists.
                    this.uri_ = new URI(saddress);

                    break;

                default:
                    throw new IllegalArgumentException("Unknown bookmark type");
            }
        }
        else
        {
            throw new IllegalArgumentException("Bookmark address must be a "
                                             + "File, URL, or URI, or a String "
                                             + "that may be parsed as"
                                             + "one of those types.");
        }
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public Object getObject() {
        return uri_;
    }

    /**
     * Gets the name of the bookmark. If name not set, use a modified destination
     * address.
     * 
     */
    @Override
    public String getName()
    {
        if ( isNameSet() )
        {
            return super.getName();
        }

        String s = null;

        try {
            // URI.toURL fails for a URI that is not absolute or has an unknown protocol, and that
            // case is reported as "URI Error". getFile returns the path plus any query, without
            // host or scheme.
            s = uri_.toURL().getFile();
        }
        catch (Exception exc)
        {
            if (LOGGER.isTraceEnabled())
            {
                exc.printStackTrace();
            }
            return "URI Error";
        }

        if( (s == null) || s.isEmpty())
        {
            return UNNAMED;
        }

        // Example with home "/home/u": the URI file:/home/u/data/a%20b.nc gives
        // "/home/u/data/a%20b.nc", then "~/data/a%20b.nc", and finally "~/data/a b.nc". Remote
        // bookmarks keep their full path and query.
        if( this.btype_ == PanBookmarkType.LOCAL_DATASET )
        {
            if( s.startsWith("file:") )
            {
                s = s.substring(5);
            }

            if(s.startsWith(homeDir_) )
            {
                s = "~" + s.substring(homeDir_.length());
            }
        }

        // Try to clean some of the % stuff
        //
        s = s.replaceAll("%20", " ");

        return s;
    }

    @Override
    public String getAddress()
    {
        if( uri_ == null)
        {
            return "Null address";
        }

        // Unlike getName, this keeps the scheme and host for remote addresses. It strips "file:"
        // from any file URI, whatever the bookmark type: "file:/home/u/x.nc" becomes "~/x.nc".
        String s = uri_.toString();

        if ( s == null)
        {
            return "Null address";
        }

        if( s.startsWith("file:") )
        {
            s = s.substring(5);
            if(s.startsWith(homeDir_))
            {
                s = "~" + s.substring(homeDir_.length());
            }
        }
        // Try to clean some of the % stuff
        //
        s = s.replaceAll("%20", " ");
        return s;
    }

    public PanBookmarkType getAccessType()
    {
        return btype_;
    }

    public void open(PanFrame pframe)
    {
        // Only local datasets and catalogs pass the frame on. An unexpected type is only logged,
        // so the call silently does nothing.
        switch (btype_) {
            case LOCAL_DATASET:
            {
                PanFileUtils.openLocalDataset(pframe, uri_);
                break;
            }

            case REMOTE_DATASET:
            {
                PanFileUtils.openDataset(uri_);
                break;
            }
            case CATALOG:
            {
                PanFileUtils.openRemoteCatalog(pframe, uri_);
                break;
            }
            default:
                LOGGER.trace("Switch - How did we get here? {}", btype_);
                break;
        }

    }

    public PanBookmark copy()
    {
        try
        {
            // A name is passed only when one was set explicitly, so the copy keeps deriving its
            // name from the URI. Because getObject returns uri_, the copy is built from a URI and
            // skips the local existence check. The parent is not copied, and null is returned on
            // failure, so callers must check for it.
            String name = isNameSet() ? getName() : null;

            return new PanBookmark(
                    getAccessType(),
                    getObject(),
                    name);
        }
        catch (Exception exc)
        {
            LOGGER.warn("Could not copy bookmark: {}", exc);
            return null;
        }
    }
}
