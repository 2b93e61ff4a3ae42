/*
 * Checks OverlayResourceList, which lists the outline shipped with the classes first and then the
 * user's .gmt files from .giss/overlays under the home directory. user.home is pointed at a
 * temporary directory before each test and restored after it, so the list sees only the files the
 * test writes there. The first test covers the constructor's listing: name order, location type,
 * and parsed segments and bounds. The second builds a jar holding the shipped outline, calls
 * scanJarDirectory on it, and expects one more entry and one intervalAdded event for it.
 */
package gov.nasa.giss.map.overlay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;
import gov.nasa.giss.util.ResourceListEntry.LocType;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The overlay list takes the outlines shipped with the classes and those in the overlays folder of
 * the user's application support directory (in the home directory, here a temporary one).
 */
class OverlayResourceListTest
{
	/**
	 * The outline shipped in the overlay package's resources folder, which both tests look for.
	 */
	private static final String SHIPPED = "world_coast.gmt";

	@TempDir
	Path home_;

	/**
	 * Keeps the real home directory so that restoreHome can put it back for later tests in the
	 * same JVM.
	 */
	private String savedHome_;


	@BeforeEach
	void setHome()
	{
		savedHome_ = System.getProperty("user.home");
		// This must happen before any OverlayResourceList is built, because the list reads the
		// user's directory when it is constructed.
		System.setProperty("user.home", home_.toString());
	}


	@AfterEach
	void restoreHome()
	{
		System.setProperty("user.home", savedHome_);
	}


	@Test
	void findsShippedOutlineAndTheUsersOverlays() throws Exception
	{
		Path dir = Files.createDirectories(home_.resolve(".giss").resolve("overlays"));
		// A '>' line starts each segment, '#' lines and the blank line are skipped, and the second
		// segment separates its numbers with a comma: two segments, the second with (20.5, -5) and
		// (30, -15).
		Files.writeString(dir.resolve("tracks.gmt"),
				"# two tracks\n> first\n-10 5\n0 10\n10 5\n\n>\n20.5, -5\n30 -15\n");
		// The words in place of numbers make this file unreadable.
		Files.writeString(dir.resolve("broken.gmt"), ">\n1 2\nnorth east\n");
		// A .txt file is not listed, which is why only three entries are expected.
		Files.writeString(dir.resolve("notes.txt"), "0 0\n1 1\n");

		OverlayResourceList list = new OverlayResourceList();
		assertEquals(3, list.getSize());

		assertEquals(SHIPPED, list.getName(0));
		assertEquals(LocType.JAR, list.getLocType(0));
		OutlineOverlay coast = (OutlineOverlay) list.getBackingObject(0);
		// The coastline has over 100 segments and spans nearly the whole globe.
		assertTrue(coast.getArea().size() > 100);
		LonLatBounds b = coast.getBounds();
		assertTrue(b.getWest() < -179.0 && b.getEast() > 179.0 && b.getNorth() > 80.0 && b.getSouth() < -77.0, b.toString());

		// The user's files come next in name order; one that can't be read keeps an entry without an overlay.
		assertEquals("broken.gmt", list.getName(1));
		assertEquals(LocType.USERLIB, list.getLocType(1));
		assertNull(list.getBackingObject(1));

		assertEquals("tracks.gmt", list.getName(2));
		OutlineOverlay tracks = (OutlineOverlay) list.getBackingObject(2);
		assertEquals(2, tracks.getArea().size());
		PointLL[] second = tracks.getArea().getSegment(1).getPoints();
		assertEquals(2, second.length);
		assertEquals(20.5, second[0].getLon());
		assertEquals(-15.0, second[1].getLat());
		LonLatBounds tb = tracks.getBounds();
		// Longitudes -10 to 30 give west and east, and latitudes 10 down to -15 give north and
		// south.
		assertArrayEquals(new double[] {-10.0, 10.0, 30.0, -15.0},
				new double[] {tb.getWest(), tb.getNorth(), tb.getEast(), tb.getSouth()});
	}


	@Test
	void findsShippedOutlineInAJar() throws Exception
	{
		// A jar like the application's: a class of the overlay package and its resources folder.
		Path jar = home_.resolve("app.jar");
		// Entries sit under the package path: the class file lets the loader find the class, and
		// the resources folder holds a README beside the outline.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			copyEntry(out, "OutlineSegment.class");
			out.putNextEntry(new JarEntry("gov/nasa/giss/map/overlay/resources/"));
			copyEntry(out, "resources/README");
			copyEntry(out, "resources/" + SHIPPED);
		}

		// n counts what the constructor found before the jar is scanned.
		OverlayResourceList list = new OverlayResourceList();
		int n = list.getSize();
		List<int[]> added = new ArrayList<>();
		list.addListDataListener(new ResourceListDataListener()
		{
			public void contentsChanged(ResourceListDataEvent e) {}
			public void intervalAdded(ResourceListDataEvent e) { added.add(new int[] {e.getIndex0(), e.getIndex1()}); }
			public void intervalRemoved(ResourceListDataEvent e) {}
		});

		// With a null parent the class can come only from the jar, not from the test class path,
		// and the try block closes the loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null))
		{
			Class<?> c = loader.loadClass(OutlineSegment.class.getName());
			// The folder name is relative to the class's package, and only the outline is expected
			// to be added, not the README.
			list.scanJarDirectory(c, "resources");
		}

		assertEquals(n + 1, list.getSize());
		assertEquals(SHIPPED, list.getName(n));
		assertEquals(LocType.JAR, list.getLocType(n));
		// The jar copy must parse into as many segments as the shipped outline at index 0.
		assertEquals(((OutlineOverlay) list.getBackingObject(0)).getArea().size(),
				((OutlineOverlay) list.getBackingObject(n)).getArea().size());
		assertEquals(1, added.size());
		// The single event covers exactly the new index, from n to n.
		assertArrayEquals(new int[] {n, n}, added.get(0));
	}


	/**
	 * Copies a resource, found relative to OutlineSegment's package on the test class path, into
	 * the jar under that same package path.
	 */
	private static void copyEntry(JarOutputStream out, String name) throws Exception
	{
		out.putNextEntry(new JarEntry("gov/nasa/giss/map/overlay/" + name));
		try (InputStream in = OutlineSegment.class.getResourceAsStream(name))
		{
			in.transferTo(out);
		}
	}
}
