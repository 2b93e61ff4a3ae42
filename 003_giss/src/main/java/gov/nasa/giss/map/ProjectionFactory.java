/*
 * Creates map projections by display name. Each projection class gives its name in its
 * PROJECTION_NAME field and has a constructor (width, height, xmargin, ymargin). After
 * construction the extra parameters are applied once, which sets the fields that depend on them.
 */
package gov.nasa.giss.map;

import gov.nasa.giss.map.proj.*;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;

public final class ProjectionFactory
{
	/**
	 * Each listed class needs a public static PROJECTION_NAME field and a public (int, int, int,
	 * int) constructor, both reached by reflection below; the list order is the order getNames
	 * returns.
	 */
	private static final Class<?>[] CLASSES = {
		AdamsHemisphereInASquare.class,
		AdamsWorldInASquare1.class,
		AdamsWorldInASquare2.class,
		AmericanPolyconic.class,
		AmericanPolyconicGlobal.class,
		Apian2TwoH.class,
		BaconGlobular2H.class,
		BakerDinomic.class,
		Baranyi4.class,
		BartholomewTetrahedral.class,
		BerghausStar.class,
		BoggsEumorphic.class,
		Bonne.class,
		CantersPolyconicW12.class,
		CantersPolyconicW13.class,
		CantersPolyconicW14.class,
		CantersPolyconicW21.class,
		CantersPseudocylindricW15.class,
		CantersPseudocylindricW16.class,
		CantersPseudocylindricW17.class,
		CantersPseudocylindricW19.class,
		CompactMiller.class,
		DeakinMinimumError.class,
		Eckert3.class,
		Eckert4.class,
		Eckert5.class,
		Eckert6.class,
		Equirectangular.class,
		EquirectangularOblique.class,
		EquirectangularRegional.class,
		ErdiKrausz.class,
		Fahey.class,
		FoucautStereographic.class,
		Fournier1.class,
		Fournier1TwoH.class,
		GallStereographic.class,
		GilbertTwoWorld.class,
		Guyou.class,
		Hammer.class,
		Healpix.class,
		HillEucyclic.class,
		Kamenetskiy.class,
		Kavraisky5.class,
		Kavraisky7.class,
		KharchenkoShabanova.class,
		Littrow.class,
		MaurerS159.class,
		MaurerS160.class,
		MaurerS187.class,
		Mayr.class,
		McBrydeP3.class,
		McBrydeQ3.class,
		McBrydeS2.class,
		McBrydeThomas1.class,
		McBrydeThomas2.class,
		McBrydeThomas4.class,
		McBrydeThomas5.class,
		MillerCylindrical1.class,
		MillerCylindrical2.class,
		MillerPerspectiveCompromise.class,
		NaturalEarth1.class,
		NaturalEarth2.class,
		NellHammer.class,
		NicolosiGlobular.class,
		Parabolic.class,
		Philbrick.class,
		PutninsP1.class,
		PutninsP3.class,
		PutninsP3p.class,
		PutninsP4p.class,
		PutninsP5p.class,
		PutninsP6.class,
		RaiszArmadillo.class,
		RectangularPolyconic.class,
		Sinusoidal.class,
		SnyderGS50.class,
		SolovevModifiedBonne.class,
		StabiusWerner1.class,
		StabiusWerner3.class,
		StrebeEqualArea.class,
		TimesAtlas.class,
		ToblerCylindrical1.class,
		ToblerCylindrical2.class,
		ToblerG1.class,
		VanDerGrinten2.class,
		Wagner7.class,
		Winkel2.class,
		WinkelTripel.class
	};

	/**
	 * A LinkedHashMap keeps insertion order, so names come back in the order of CLASSES; two
	 * classes with the same name leave only the later class, at the earlier one's place.
	 */
	private static final LinkedHashMap<String, Class<?>> BY_NAME = new LinkedHashMap<String, Class<?>>();

	static
	{
		for (Class<?> c : CLASSES)
		{
			try
			{
				// get(null) reads the field as a static one; a class without a public
				// PROJECTION_NAME fails here.
				BY_NAME.put((String)c.getField("PROJECTION_NAME").get(null), c);
			}
			catch (ReflectiveOperationException exc)
			{
				// A failed class initializer makes every later use of ProjectionFactory throw
				// NoClassDefFoundError, so a bad entry shows up at the first use of the factory.
				throw new ExceptionInInitializerError(exc);
			}
		}
	}

	private ProjectionFactory()
	{}

	/**
	 * Return the names of all projections, in the order of the list.
	 */
	public static String[] getNames()
	{
		// A new array each call, so a caller may change it without touching the map.
		return BY_NAME.keySet().toArray(new String[0]);
	}

	/**
	 * Create the projection of the given name.
	 * @throws IllegalArgumentException if no projection has that name
	 */
	public static AbstractProjection create(String name, int width, int height, int xmargin,
			int ymargin) throws IllegalArgumentException
	{
		// Keys are matched by equals, so the name must be exact, case included.
		Class<?> c = BY_NAME.get(name);
		if (c == null)
			throw new IllegalArgumentException("Unknown projection: " + name);

		AbstractProjection proj;
		try
		{
			// Only a public constructor taking exactly four ints matches.
			Constructor<?> ctor = c.getConstructor(int.class, int.class, int.class, int.class);
			// The cast assumes the listed class extends AbstractProjection; one that doesn't
			// throws ClassCastException, which is not caught below.
			proj = (AbstractProjection)ctor.newInstance(width, height, xmargin, ymargin);
		}
		catch (ReflectiveOperationException exc)
		{
			// A constructor that throws arrives as InvocationTargetException, which is caught here
			// too, and the cause is kept.
			throw new IllegalArgumentException("Cannot create projection: " + name, exc);
		}
		// A null event applies every extra parameter, so the fields derived from them are set
		// before the caller first uses the projection.
		if (proj.getExtraParamCount() > 0)
			proj.parameterChanged(null);
		return proj;
	}
}
