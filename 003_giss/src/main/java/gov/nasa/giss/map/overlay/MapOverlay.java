/*
 * Holds an overlay's short name and its longitude/latitude bounds. setIdentifier strips any
 * directory part from an identifier to make the name, which toString also returns. Every setBounds
 * overload goes through the four-double version, which validates the values and normalizes them
 * before it replaces the stored array.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.MapUtils;

/**
 * Basic map overlay data model.
 */
public class MapOverlay
{
	// Static data ~~~~~~~~~~~~~~~~~	

	private static final String PATH_SEP = System.getProperty("file.separator");


	// Member variables ~~~~~~~~~~~~~~~

	// Intrinsic identity.
	protected Object address_;

	// Name is the base name of the identifier:
	private String name_;

	/**
	 * Order is [west, north, east, south]. The default covers the globe, and after any setBounds
	 * call east is always greater than west.
	 */
	private double[] bounds_ = new double[] {-180.0, 90.0, 180.0, -90.0};  // [W,N,E,S]
	
	
	// Methods ~~~~~~~~~~~~~~~~~~~~~~

	/** Set the object identifier (name). */
	protected void setIdentifier(String id)
	{
		StringBuilder sb = new StringBuilder("");
		int lastSeparator = 0;

		// Find last forward slash.
		int lastSlash = id.lastIndexOf('/');
		// Both '/' and the platform separator are searched, and the later one wins, so "dir/name"
		// yields "name". If neither occurs, lastIndexOf gives -1 and the whole id is kept. A null
		// id throws NullPointerException.
		lastSeparator = id.lastIndexOf(PATH_SEP);	// System-dependent
		if(lastSlash > lastSeparator)
			lastSeparator = lastSlash;
		
		sb.append(id.substring(lastSeparator+1));
		name_ = sb.toString();
	}


	/**	Return the short name which can (also) be used to identify this overlay.
	 *  @see toString() */
	public String getName() { return name_; }


	public String toString() { return getName(); }


	/**	Return the normalized bounds which can (also) be used to identify this overlay. */
	public LonLatBounds getBounds()
	{
		// A new LonLatBounds is built on each call, so changing the returned object never alters
		// this overlay.
		return new LonLatBounds(bounds_[0], bounds_[1], bounds_[2], bounds_[3]);
	}


	/**	Set the normalized bounds which can (also) be used to identify this overlay.
	 *  Throw exception for bad values. */
	public void setBounds(double west, double north, double east, double south)
	{
		if(south >= north)
			throw new IllegalArgumentException("South lat must be less than north.");
		if(Math.abs(north) > 90.0)
			throw new IllegalArgumentException("North lat out of valid range.");
		if(Math.abs(south) > 90.0)
			throw new IllegalArgumentException("South lat out of valid range.");
		if(Math.abs(west) > 720.0 || Math.abs(east) > 720.0)
			throw new IllegalArgumentException("Lons should be specified with reasonable values.");
		if(Math.abs(east - west) > 360.0)
			throw new IllegalArgumentException("East and west lons must be within 360 deg.");
		// A west value exactly 360 degrees greater than east is the same meridian and is refused
		// too.
		if(west == east || west == (east+360.0))
			throw new IllegalArgumentException("East and west lons cannot be same meridian.");

		double ww = MapUtils.normalizeMP180(west);
		double ee = MapUtils.normalizeMP180(east);
		// East is shifted by whole turns until it lies east of west. For example, normalized
		// values 170 and -170 are stored as 170 and 190.
		while(ee <= ww)
			ee += 360.0;
		
		bounds_ = new double[] {ww, north, ee, south};
	}


	public void setBounds(LonLatBounds bb)
	{
		setBounds(bb.getWest(), bb.getNorth(), bb.getEast(), bb.getSouth());
	}

	
	public void setBounds(double[] bb)
	{
		if(bb.length != 4)
			throw new IllegalArgumentException("Bounds array should have 4 items.");

		setBounds(bb[0], bb[1], bb[2], bb[3]);
	}

}
