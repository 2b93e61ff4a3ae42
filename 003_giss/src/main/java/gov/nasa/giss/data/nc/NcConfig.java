package gov.nasa.giss.data.nc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;

import org.apache.http.client.CredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.httpservices.HTTPSession;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.grib.collection.GribCollection;
import ucar.nc2.grib.grib1.tables.Grib1ParamTables;
import ucar.nc2.util.DiskCache;
import ucar.nc2.util.DiskCache2;
import ucar.nc2.util.xml.RuntimeConfigParser;

/**
 * Application-wide set-up of the netCDF library: HTTP access, disk caches,
 * GRIB handling and the user's nj22 configuration file.
 */
public final class NcConfig {
	private final static Logger LOGGER = LoggerFactory
		.getLogger(MethodHandles.lookup().lookupClass());

	/** Minutes that cached files are kept, and between cache scourings. */
	private static final int CACHE_PERSIST_MINUTES = 24 * 60;
	private static final int CACHE_SCOUR_MINUTES = 60;

	/** Turn on the developer settings of the data classes. */
	public static void setDevoMode() {
		LOGGER.debug("Developer mode");
		NcVarTypeDetector.setDevoMode();
	}

	/**
	 * Set the user agent of remote requests and, if not null, the provider
	 * that asks for credentials when a server wants them.
	 */
	public static void initHttpClient(String userAgent, CredentialsProvider provider) {
		HTTPSession.setGlobalUserAgent(userAgent);
		if (provider != null) {
			HTTPSession.setGlobalCredentialsProvider(provider);
		}
	}

	/**
	 * Put the disk caches of the library in the application's folder
	 * (.appId under the user's home) and start the open-file cache.
	 */
	public static void initCache(String appName, String appId) {
		File root = new File(System.getProperty("user.home"), "." + appId);
		LOGGER.debug("{} cache directory {}", appName, root);
		DiskCache.setRootDirectory(new File(root, "cache").getPath());
		DiskCache.makeRootDirectory();
		DiskCache2 dc2 = new DiskCache2(new File(root, "cache2").getPath(), false,
			CACHE_PERSIST_MINUTES, CACHE_SCOUR_MINUTES);
		GribCollection.setDiskCache2(dc2);
		NetcdfDataset.initNetcdfFileCache(50, 100, 15 * 60);
	}

	/** Set whether GRIB-1 parameter tables are matched strictly. */
	public static void initGribHandling(boolean strict) {
		setGrib1Strict(strict);
	}

	/** Set whether GRIB-1 parameter tables are matched strictly. */
	public static void setGrib1Strict(boolean strict) {
		LOGGER.debug("GRIB-1 strict {}", strict);
		Grib1ParamTables.setStrict(strict);
	}

	/** Read the user's ~/.unidata/nj22Config.xml if there is one. */
	public static void readNj22Config() throws Exception {
		File f = new File(System.getProperty("user.home"), ".unidata/nj22Config.xml");
		if (!f.exists()) {
			return;
		}
		StringBuilder errlog = new StringBuilder();
		try (InputStream in = new FileInputStream(f)) {
			RuntimeConfigParser.read(in, errlog);
		}
		if (errlog.length() > 0) {
			LOGGER.warn("nj22Config: {}", errlog);
		}
	}

	private NcConfig() {}
}
