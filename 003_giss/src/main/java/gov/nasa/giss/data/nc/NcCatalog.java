package gov.nasa.giss.data.nc;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import thredds.catalog.InvCatalogFactory;
import thredds.catalog.InvCatalogImpl;
import thredds.catalog.InvDataset;
import ucar.httpservices.HTTPFactory;
import ucar.httpservices.HTTPMethod;

/**
 * A THREDDS catalog read from its URL, the top node of its tree of folders and datasets.
 */
public class NcCatalog extends NcCatalogNode {
	private final static Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	private final URI uri_;
	private final InvCatalogImpl catalog_;

	/**
	 * Read the catalog.
	 *
	 * @throws IOException if the address holds no THREDDS catalog, saying why
	 */
	public NcCatalog(URI uri) throws IOException {
		super(null);
		uri_ = uri;
		// through the library's HTTP client, which asks for a login when the server wants one
		try (HTTPMethod get = HTTPFactory.Get(uri.toString())) {
			if (get.execute() != 200) {
				throw new IOException(uri + ": " + get.getStatusLine());
			}
			catalog_ = InvCatalogFactory.getDefaultFactory(false).readXML(get.getResponseAsStream(), uri);
		}
		if (catalog_.hasFatalError()) {
			LOGGER.debug("Catalog {}: {}", uri, catalog_.getLog());
			throw new IOException(uri + " is not a THREDDS catalog: " + getReason(catalog_.getLog()));
		}
		LOGGER.debug("Read catalog {}", uri);
	}

	/**
	 * The failure the reader's log names, e.g. a parse error or a FileNotFoundException, or
	 * else the whole log.
	 */
	private static String getReason(String log) {
		for (String line : log.split("\n")) {
			line = line.trim();
			if (line.startsWith("Exception=")) {
				return line.substring("Exception=".length()).trim();
			}
		}
		return log.trim();
	}

	/** Returns the address the catalog was read from. */
	public URI getURI() {
		return uri_;
	}

	/** Returns the catalog's name, or its address if it has none. */
	@Override
	public String getName() {
		String name = catalog_.getName();
		return (name == null || name.isEmpty()) ? uri_.toString() : name;
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	@Override
	protected List<InvDataset> getNjDatasets() {
		return catalog_.getDatasets();
	}
}
