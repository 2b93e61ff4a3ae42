/*
 * Wraps one map projection object and keeps the settings that must outlive a change of projection
 * type: image size, margins, cached geographic bounds and per-projection extra parameter values.
 * Switching projections by name builds a new instance and copies display settings from the old
 * one. It then restores extra parameters from a local hash keyed by name and index, falling back
 * to shared preferences. Setters for size, margins and center push each change into the projection
 * and refresh the cached bounds. Zoom queries inspect the projection's class and its size-related
 * parameters to decide whether zooming in or out is still possible.
 */
package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.map.LonLatBounds;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.AzimuthalProjection;
import gov.nasa.giss.map.proj.ConicProjection;
import gov.nasa.giss.map.proj.Equirectangular;
import gov.nasa.giss.map.proj.EquirectangularOblique;
import gov.nasa.giss.map.proj.EquirectangularRegional;
import gov.nasa.giss.map.proj.ProjBooleanParameter;
import gov.nasa.giss.map.proj.ProjDoubleParameter;
import gov.nasa.giss.map.proj.ProjExtraParameter;
import gov.nasa.giss.map.proj.ProjIntegerParameter;
import gov.nasa.giss.map.proj.ProjListParameter;
import gov.nasa.giss.map.proj.ProjProperties;
import gov.nasa.giss.math.PointLL;
import gov.nasa.giss.panoply.prefs.PanProjectionPrefs;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.text.StringUtils;

import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Adjunct to AbstractProjection that understands the high level of
 Panoply's specific use of AbstractProjection and provides services.
 */
public class PanProjectionMeta {

	private final static Logger LOGGER = LoggerFactory.getLogger(
			MethodHandles.lookup().lookupClass());

	/**
	 * Null until setProjection is first called; setSize, setMargins, the center setters, getBounds
	 * and the zoom queries all dereference it, so setProjection must be called first.
	 */
	private AbstractProjection projection_;

	/**
	 * Remembers extra parameter values across projection switches, keyed as projection name, a
	 * dash and the parameter index (for example "name-0"); values are Boolean, Double, Integer or
	 * String.
	 */
	private final Hashtable<String, Object> paramHash_ = new Hashtable<String, Object>(25);

	private int        width_;
	private int        height_;
	private int        hmargin_;
	private int        vmargin_;
	/**
	 * Copy of the projection's getBounds result, refreshed after each change through
	 * calculateBounds.
	 */
	private LonLatBounds bounds_;

	public PanProjectionMeta ()
	{
		// Sizes start at 2, the smallest that setProjection ever passes, so a projection can be
		// built before the real size is known.
		width_ = 2;
		height_ = 2;
		bounds_ = LonLatBounds.ENTIRE_GLOBE;
	}

	public AbstractProjection getProjection () { return projection_; }

	/** Set the projection, by name. */

	public void setProjection (String name)
	{
		PanProjectionPrefs pprefs = PanProjectionPrefs.getSharedInstance();

		AbstractProjection old = projection_;

		// Clamp so that a zero or negative stored size still yields at least a 2x2 image; for
		// example, width_ 0 becomes 2.
		int w = Math.max(2, width_);
		int h = Math.max(2, height_);
		// This name is built directly rather than through the factory.
		if(name.equals("Equirectangular Regional")) {
			projection_ = new EquirectangularRegional(w, h, hmargin_, vmargin_);
		} else {
			// An unrecognized name does not fail: any factory exception falls back to a plain
			// Equirectangular, though the extra-parameter lookup below still uses the requested
			// name.
			try {
				projection_ = ProjectionFactory.create(name, w, h, hmargin_, vmargin_);
				
			} catch(Exception exc) {
				LOGGER.debug("ProjectionFactory did not recognize \"{}\"", name);
				projection_ = new Equirectangular(w, h, hmargin_, vmargin_);
			}
		}
		// Each new projection starts at zoom 1, whatever the old one's zoom was.
		projection_.setZoom(1f);
	
		// On the first call there is nothing to inherit, so the map is centered at lon 0, lat 0;
		// later calls carry over colors, center, grid and path settings.
		if(old == null) {
			projection_.setCenter(0f, 0f);

		} else {

			projection_.setBackground(old.getBackground());

			projection_.setBorderColor(old.getBorderColor());
			projection_.setCenter(old.getCenter());
			projection_.setBorderStroke(old.getBorderStroke());

			projection_.setLonGridSpacing(old.getLonGridSpacing());
			projection_.setLatGridSpacing(old.getLatGridSpacing());
			projection_.setLatGridOffset(old.getLatGridOffset());
			projection_.setGridColor(old.getGridColor());
			projection_.setGridStroke(old.getGridStroke());
			projection_.setGridLabeled(old.isGridLabeled());

			projection_.setPathPoints(old.getPathPoints());
			projection_.setPathColor(old.getPathColor());
			projection_.setPathStroke(old.getPathStroke());
		}

		int pcount = projection_.getExtraParamCount();
		for(int i = 0; i < pcount; ++i) {
			// Stored values win over preferences, and an empty string counts as unset; for index 1
			// of projection "X" the key is "X-1".
			String key = name + "-" + i;
			Object value = paramHash_.get(key);
			if(value == null || value instanceof String && ((String)value).isEmpty()) {
				value = pprefs.getParam(name, i);
			}
			// If neither source has a value, the parameter keeps its default.
			if(value == null || value instanceof String && ((String)value).isEmpty()) {
				continue;
			}
			
			// A value that fails to parse is ignored, so one bad stored value does not abort the
			// switch.
			try {
				setExtraParameter(i, value);
			} catch(Exception e) {
			}
		}

		calculateBounds();
	}

	/** Set the size of the projected image. */

	public void setSize (int width, int height)
	{
		width_ = width;
		height_ = height;
		// The projection receives size and margins together, so the current margins are sent again
		// with the new size.
		projection_.setSizeAndMargins(width_, height_, hmargin_, vmargin_);
		calculateBounds();
	}

	/** Set the margins that account for any decorative marks at the edge. */

	public void setMargins (int hmargin, int vmargin)
	{
		hmargin_ = hmargin;
		vmargin_ = vmargin;
		projection_.setSizeAndMargins(width_, height_, hmargin_, vmargin_);
		calculateBounds();
	}

	public void setCenterLon (double lon)
	{
		PointLL c = projection_.getCenter();
		projection_.setCenter(lon, c.getLat());
		calculateBounds();
	}

	public void setCenterLat (double lat)
	{
		PointLL c = projection_.getCenter();
		double xlat = lat;
		// Out-of-range latitudes are clamped to the nearer pole; for example, 95 becomes 90 and
		// -100 becomes -90.
		if(Math.abs(xlat) > 90.) {
			LOGGER.warn("Invalid latitude received for center of projection. Fixorating it.");
			if(xlat > 90.) { xlat = 90.; } else { xlat = -90.; }
		}
		// If the projection rejects the center, this is only logged, and the bounds are still
		// recalculated.
		try {
			projection_.setCenter(c.getLon(), xlat);
		} catch(Exception exc) {
			LOGGER.warn("Invalid center was rejected by map projection handler.");
		}
		calculateBounds();
	}

	/**
		Recalculates and returns the geographical bounds of the current projection.
	 */

	synchronized public LonLatBounds getBounds () {
		// Recomputing here gives callers current bounds even when an earlier path skipped
		// calculateBounds.
		calculateBounds();
		return bounds_;
	}


	private final void calculateBounds ()
	{
		bounds_ = projection_.getBounds();
	}

	/**
		Fetch the value assigned to one of the projection's extra
		parameters, falling back to the preferences and then to the
		parameter's default.
	 */

	public Object getXParamValue (int pid)
	{
		Object value;

		// An out-of-range index yields null rather than an exception.
		if(pid < 0 || pid >= projection_.getExtraParamCount()) { return null; }

		String name = projection_.getName();
		String key = name + "-" + pid;

		value = paramHash_.get(key);

		// Unlike setProjection, this returns an empty string found in the hash as it is.
		if(value != null) { return value; }

		PanProjectionPrefs pprefs = PanProjectionPrefs.getSharedInstance();
		value = pprefs.getParam(name, pid);

		if(value != null) { return value; }

		// The parameter's own default is the last resort when neither the hash nor the preferences
		// hold a value.
		return projection_.getParameter(pid).getDefaultObject();
	}

	/**
		Set a value for one of the map's extra parameters. Categories are:
		Integer, Double, String, or Boolean. If pvalue is null, the
		parameter's default object is used instead.
		@param pid the parameter's index among the projection's extra parameters.
		@param pvalue value or index parameter, which the function will convert
		to the expected type based on the class of the extra parameter.
		@return true if the value was applied, or false otherwise
		@throws NumberFormatException (uncaught runtime) if a numerical value
		cannot be parsed from pvalue
	 */

	public boolean setExtraParameter (int pid, Object pvalue) throws NumberFormatException
	{
		// An out-of-range index returns false and stores nothing.
		if(pid < 0 || pid >= projection_.getExtraParamCount()) {
			return false;
		}

		AbstractProjection proj = getProjection();
		ProjExtraParameter xparam = proj.getParameter(pid);
		Object xvalue = pvalue;

		// If given value is null, try extra param default object.
		// If that's null too, bail out.

		if(xvalue == null) {
			try {
				xvalue = xparam.getDefaultObject();
			} catch(Exception exc) {
			}
		}
		if(xvalue == null) {
			LOGGER.trace("xvalue for extra param {} is null", pid);
			return false;
		}

		// get string-encoded value. (same value as originally passed if
		// originally encoded as string)

		String svalue = null;
		// Doubles are formatted with PFORMAT_10G, and other types use toString, so every branch
		// below can parse the string form.
		if(xvalue instanceof Double) {
			svalue = PrintfFormat.PFORMAT_10G.sprintg(((Double)xvalue).doubleValue());
		} else {
			svalue = xvalue.toString();
		}

		String pname = projection_.getName();
		String key = pname + "-" + pid;

		if(xparam instanceof ProjBooleanParameter) {
			// Strings go through Boolean.valueOf, so anything other than a case-insensitive "true"
			// becomes false.
			Boolean bb = (xvalue instanceof Boolean)? (Boolean)xvalue : Boolean.valueOf(svalue);
			// paramhash hashes Integers, Doubles, Booleans, and Strings
			paramHash_.put(key, bb);
			((ProjBooleanParameter)xparam).setSelected(bb.booleanValue());
			return true;

		} else if(xparam instanceof ProjDoubleParameter) {
			// Input that is not a Double is parsed from its string form; for example, Integer 5
			// becomes "5" and then 5.0.
			Double dd = (xvalue instanceof Double)?
					((Double)xvalue).doubleValue() : StringUtils.parseDouble(svalue);
			// paramhash hashes Integers, Doubles, Booleans, and Strings
			paramHash_.put(key, dd);
			((ProjDoubleParameter)xparam).setValue(dd.doubleValue());
			return true;

		} else if(xparam instanceof ProjIntegerParameter) {
			// A Double is not cast here but formatted and passed to Integer.parseInt, so one with
			// a fractional part throws NumberFormatException to the caller.
			Integer ii = (xvalue instanceof Integer)? ((Integer)xvalue).intValue() : Integer.parseInt(svalue);
			// paramhash hashes Integers, Doubles, Booleans, and Strings
			paramHash_.put(key, ii);
			((ProjIntegerParameter)xparam).setValue(ii.intValue());
			return true;

		} else if(xparam instanceof ProjListParameter) {
			try {
				// A numeric string selects the list entry by index, and anything else is stored
				// and applied as the entry's value; for example, "3" selects index 3, while "abc"
				// is set by value.
				Integer ii = Integer.parseInt(svalue);
				// paramhash hashes Integers, Doubles, Booleans, and Strings
				paramHash_.put(key, ii);
				((ProjListParameter)xparam).setIndex(ii.intValue());
			} catch(Exception exc) {
				paramHash_.put(key, svalue);
				((ProjListParameter)xparam).setValue(svalue);
			}
			return true;

		} else {
			LOGGER.warn("Unknown xparam class {}", xparam.getClass());
			return false;
		}
	}

	/**
	 * Equirectangular variants always zoom; azimuthal ones zoom only if they expose an edge-radius
	 * parameter; any other projection zooms when hasProperty(ProjProperties.CONIC) holds.
	 */
	public boolean isZoomable () {
		if(projection_ instanceof Equirectangular || projection_ instanceof EquirectangularRegional
				|| projection_ instanceof EquirectangularOblique) {
			return true;

		} else if(projection_ instanceof AzimuthalProjection) {
			return ((AzimuthalProjection)projection_).getEdgeRadiusParameter() != null;

		} else if(projection_.hasProperty(ProjProperties.CONIC)) {
			return true;
			
		} else {
			return false;
		}
	}

	public boolean canZoomIn () {

		if(!isZoomable()) { return false; }

		// Plain Equirectangular can always zoom in, but canZoomOut always refuses it.
		if(projection_ instanceof Equirectangular) {
			return true;

		} else if(projection_ instanceof EquirectangularOblique) {
			try {
				// Zooming in shrinks this parameter, so room remains while it is above its
				// minimum; if the cast or lookup fails, the result is false.
				ProjDoubleParameter hp = (ProjDoubleParameter)projection_.getParameter(0);
				double h = hp.getValue();
				return h > hp.getMinimum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
			}
			return false;

		} else if(projection_ instanceof EquirectangularRegional) {
			try {
				ProjDoubleParameter wp = (ProjDoubleParameter)projection_.getParameter(0);
				ProjDoubleParameter hp = (ProjDoubleParameter)projection_.getParameter(1);
				double w = wp.getValue();
				double h = hp.getValue();
				// One dimension above its minimum is enough to allow zooming in.
				return w > wp.getMinimum() || h > hp.getMinimum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
				return false;
			}

		} else if(projection_ instanceof AzimuthalProjection) {
			try {
				ProjDoubleParameter rp = ((AzimuthalProjection)projection_).getEdgeRadiusParameter();
				if(rp == null) { return false; }
				double r = rp.getValue();
				return r > rp.getMinimum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
				return false;
			}

		} else if(projection_.hasProperty(ProjProperties.CONIC)) {
			try {
				// This branch casts to ConicProjection, so a projection with the property that is
				// not conic throws here and the result is false.
				ProjDoubleParameter hp = ((ConicProjection)projection_).getHeightParameter();
				double r = hp.getValue();
				return r > hp.getMinimum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
				return false;
			}
			
		} else {
			return false;
		}
	}

	public boolean canZoomOut () {

		if(!isZoomable()) { return false; }

		if(projection_ instanceof Equirectangular) {
			return false;

		} else if(projection_ instanceof EquirectangularOblique) {
			try {
				ProjDoubleParameter hp = (ProjDoubleParameter)projection_.getParameter(0);
				double h = hp.getValue();
				return h < hp.getMaximum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
			}
			return false;

		} else if(projection_ instanceof EquirectangularRegional) {
			try {
				ProjDoubleParameter wp = (ProjDoubleParameter)projection_.getParameter(0);
				ProjDoubleParameter hp = (ProjDoubleParameter)projection_.getParameter(1);
				double w = wp.getValue();
				double h = hp.getValue();
				// The zoom-out limit is the full globe, 360 by 180 degrees, not the parameters'
				// maxima; one dimension below it is enough.
				return w < 360. || h < 180.;

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
				return false;
			}

		} else if(projection_ instanceof AzimuthalProjection) {
			try {
				ProjDoubleParameter rp = ((AzimuthalProjection)projection_).getEdgeRadiusParameter();
				if(rp == null) { return false; }
				double r = rp.getValue();
				return r < rp.getMaximum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
				return false;
			}

		} else if(projection_.hasProperty(ProjProperties.CONIC)) {
			try {
				// Reads parameter index 2 directly and compares it with its maximum, whereas
				// canZoomIn goes through getHeightParameter.
				ProjDoubleParameter rp = (ProjDoubleParameter)projection_.getParameter(2);
				double r = rp.getValue();
				return r < rp.getMaximum();

			} catch(Exception exc) {
				if(LOGGER.isTraceEnabled()) { exc.printStackTrace(); }
				return false;
			}

		} else {
			return false;
		}
	}
}
