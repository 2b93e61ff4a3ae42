/*
 * Keeps an ordered, append-only list of OutlineSegment objects, along with a [W,N,E,S] bounding
 * box that callers set independently of the segments.
 */
package gov.nasa.giss.map.overlay;

import gov.nasa.giss.map.LonLatBounds;

import java.util.ArrayList;

/**
 * Collection of OutlineSegment objects comprising a map outline (area).
 */
public class OutlineArea
{
	// Member variables ~~~~~~~~~~~~~~~

	private final ArrayList<OutlineSegment> segments_;
	
	private double[] bounds_ = new double[] {-180.0, 90.0, 180.0, -90.0};  // [W,N,E,S]


	// Methods ~~~~~~~~~~~~~~~~~~~~~~~~

	/** Construct. */
	public OutlineArea()
	{
		// The capacity of 200 only sizes the first allocation; the list still grows as needed.
		segments_ = new ArrayList<OutlineSegment>(200);
	}


	/**	Return the bounds of this area. */
	public LonLatBounds getBounds()
	{
		return new LonLatBounds(bounds_[0], bounds_[1], bounds_[2], bounds_[3]);
	}


	/**	Set the bounds of this area. */
	public void setBounds(double west, double north, double east, double south)
	{
		// Values are stored as given, without the checks or longitude normalization that
		// MapOverlay.setBounds applies.
		bounds_ = new double[] {west, north, east, south};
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


	/**	Add a segment. */
	public void addSegment(OutlineSegment segment)
	{
		segments_.add(segment);
	}


	/** Return the number of segments. */
	public int size()
	{
		return segments_.size();
	}


	/** Return an element by index. */
	public OutlineSegment getSegment(int index)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return segments_.get(index);
	}

}
