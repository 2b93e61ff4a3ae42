package gov.nasa.giss.panoply.data;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDataset;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.data.nc.NcUnitUtils;
import gov.nasa.giss.data.nc.array.NcArrayDiscreteTrajectory;
import gov.nasa.giss.panoply.util.PanCombinationType;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.dataset.VariableDS;
import ucar.units.Converter;
import ucar.units.Unit;

/**
 * The data a plot shows: one array, or two arrays and how they are combined (array 1, array 2,
 * their difference or sum). It keeps the slice chosen along each free dimension of each array,
 * converts values to the display units, divides them by the scaling factor (10 to the scaling
 * exponent) and finds the extrema of what is shown.
 * <p>
 * A subclass gives the arrays' current slices in gridValues, which regrid puts into
 * outputVals_[0] lazily whenever needsGridding_ is set. The extrema are then found over
 * outputVals_[0] (and outputVals_[1] when both arrays are shown, as COMPARE does). Listeners hear of every change
 * through a PanDataEvent.
 */
public abstract class PanData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	protected NcArray[] ncArrays_ = new NcArray[2];
	/** Converter from each array's units to the display units; null means no conversion. */
	protected Converter[] ncaUnitConverters_ = new Converter[2];
	protected PanCombinationType combination_ = PanCombinationType.A1_ONLY;

	protected double[][] outputVals_ = new double[2][];
	protected boolean needsGridding_ = true;
	/** Set while regrid runs, so that a nested call does not start another. */
	protected boolean gridding_ = false;

	protected boolean needsExtrema_ = true;
	/** Extrema of the shown values before scaling. */
	protected double dataMin_ = Double.NaN;
	protected double dataMax_ = Double.NaN;

	/** Shown values are divided by scalingFactor_ = 10^scalingExponent_. */
	protected int scalingExponent_ = 0;
	protected double scalingFactor_ = 1.0;

	private String units_;
	@SuppressWarnings("unchecked")
	private final Map<Integer, Integer>[] slices_ = new Map[] {new HashMap<>(), new HashMap<>()};
	private final CopyOnWriteArrayList<PanDataListener> listeners_ = new CopyOnWriteArrayList<>();

	/**
	 * @param nca the first array
	 * @throws IllegalArgumentException if the array is of a kind this data can't show
	 */
	public PanData(NcArray nca)
	{
		if (!validateArrayType(nca)) {
			throw new IllegalArgumentException("Unsuitable array " + nca.getClass().getSimpleName());
		}
		ncArrays_[0] = nca;
		units_ = nca.getUnitsString();
	}

	/** True if the array is of a kind this data can show. */
	protected abstract boolean validateArrayType(NcArray nca);

	/** Prepares the output grid before regrid fills it. Does nothing here. */
	protected void prepareGrid()
	{
	}

	/**
	 * Fills outputVals_[0] from gridValues, then clears needsGridding_ and sets needsExtrema_.
	 * Does nothing while it runs already (a nested call) or when nothing changed.
	 */
	protected synchronized void regrid()
	{
		if (!needsGridding_ || gridding_) return;
		gridding_ = true;
		try {
			prepareGrid();
			outputVals_[0] = gridValues(getBaseArrayIndex());
			outputVals_[1] = null;
			needsGridding_ = false;
			needsExtrema_ = true;
		} finally {
			gridding_ = false;
		}
	}

	/**
	 * Returns the shown values of the current slices, in the display units and before scaling,
	 * on the grid of the base array (see getBaseArrayIndex). Trajectory data, which fills
	 * outputVals_ in its own regrid, has none.
	 */
	protected double[] gridValues(int base)
	{
		throw new UnsupportedOperationException();
	}

	/** The shown values before scaling, regridded first if anything changed. */
	protected synchronized double[] shownValues()
	{
		if (needsGridding_) regrid();
		return outputVals_[0];
	}

	// ---------------------------------------------------------------------------------------
	// Arrays and combination

	public NcArray getArray(int index)
	{
		return ncArrays_[index];
	}

	/** Returns both array slots; the second is null for a plot of one array. */
	public NcArray[] getArrays()
	{
		return ncArrays_;
	}

	/** Returns 1 or 2. */
	public int getArrayCount()
	{
		return (ncArrays_[1] == null) ? 1 : 2;
	}

	/**
	 * Puts an array in slot 0 or 1. Putting a second array makes the data show the difference
	 * of the two (both, for trajectories) until the combination is changed.
	 */
	public void setArray(int vindex, NcArray nca)
	{
		if (!validateArrayType(nca)) {
			throw new IllegalArgumentException("Unsuitable array " + nca.getClass().getSimpleName());
		}
		boolean adding = (vindex == 1 && ncArrays_[1] == null);
		ncArrays_[vindex] = nca;
		slices_[vindex].clear();
		if (vindex == 0) {
			units_ = nca.getUnitsString();
			ncaUnitConverters_[0] = null;
			if (ncArrays_[1] != null) ncaUnitConverters_[1] = makeConverter(ncArrays_[1].getUnitsString(), units_);
		} else {
			ncaUnitConverters_[1] = makeConverter(nca.getUnitsString(), units_);
		}
		if (adding) {
			combination_ = (nca instanceof NcArrayDiscreteTrajectory)
				? PanCombinationType.COMPARE : PanCombinationType.DIFFERENCE;
		}
		dataChanged();
	}

	public PanCombinationType getCombinationType()
	{
		return combination_;
	}

	/**
	 * Chooses how two arrays are shown.
	 * @throws IllegalArgumentException for a type other than A1_ONLY while there is one array
	 */
	public void setCombinationType(PanCombinationType ctype)
	{
		if (ctype != PanCombinationType.A1_ONLY && ncArrays_[1] == null) {
			throw new IllegalArgumentException("No second array for " + ctype.name());
		}
		combination_ = ctype;
		dataChanged();
	}

	/**
	 * Combines a value of array 1 and one of array 2 (both in display units) by a combination
	 * type that isCombined; NaN if either is NaN.
	 */
	protected double combine(double v1, double v2)
	{
		switch (combination_) {
			case DIFFERENCE:
				return v1 - v2;
			case REVERSE_DIFFERENCE:
				return v2 - v1;
			default:
				return v1 + v2;
		}
	}

	/** Index of the array whose grid the shown values follow: 1 for A2_ONLY, else 0. */
	protected int getBaseArrayIndex()
	{
		return (combination_ == PanCombinationType.A2_ONLY) ? 1 : 0;
	}

	// ---------------------------------------------------------------------------------------
	// Slices

	/**
	 * Selects the slice of an array at an index along one of its free dimensions.
	 *
	 * @param arr 0 or 1
	 * @param dim position of the dimension in the array's variable
	 * @param index index along that dimension
	 */
	public void setSlice(int arr, int dim, int index)
	{
		ncArrays_[arr].setSliceIndex(dim, index);
		slices_[arr].put(dim, index);
		dataChanged();
	}

	/** Returns the index selected along a free dimension of an array (0 until set). */
	public int getSlice(int arr, int dim)
	{
		Integer i = slices_[arr].get(dim);
		return (i == null) ? 0 : i;
	}

	/**
	 * Describes the slice of an array: "name = value" for each free dimension longer than 1,
	 * joined by ", "; empty if there is none.
	 */
	public String getSliceDescription(int arr)
	{
		NcArray nca = ncArrays_[arr];
		StringBuilder sb = new StringBuilder();
		for (NcDimension dim : nca.getFreeDimensions()) {
			if (dim.getLength() < 2) continue;
			int index = getSlice(arr, nca.getDimensionId(dim));
			if (sb.length() > 0) sb.append(", ");
			sb.append(dim.getName()).append(" = ").append(dim.formattedValueAt(index));
			String units = dim.getUnitsString();
			if (units.isEmpty() || isTimeDimension(nca, dim)) continue;
			sb.append(' ').append(units);
		}
		return sb.toString();
	}

	/** True if the dimension's coordinate values are times, whose labels carry no units. */
	private static boolean isTimeDimension(NcArray nca, NcDimension dim)
	{
		NcDataset ncd = nca.getDataset();
		VariableDS cv = ncd.getNjCoordinateVariable(dim.getNjDimension());
		return cv != null && PanGridArray.getTimeFormatter(ncd, cv) != null;
	}

	// ---------------------------------------------------------------------------------------
	// Units and scaling

	/** Returns the display units. */
	public String getUnits()
	{
		return units_;
	}

	/** Returns the converter between two units, or null if they are equal or not convertible. */
	protected static Converter makeConverter(String from, String to)
	{
		if (from == null || to == null || from.equals(to)) return null;
		try {
			Unit uf = NcUnitUtils.parse(from);
			Unit ut = NcUnitUtils.parse(to);
			if (uf == null || ut == null || !uf.isCompatible(ut)) return null;
			return uf.getConverterTo(ut);
		} catch (Exception exc) {
			LOGGER.debug("No conversion from {} to {}: {}", from, to, exc.toString());
			return null;
		}
	}

	/**
	 * Returns a value of an array in the display units, NaN for a missing or invalid value.
	 */
	protected double convert(int arr, double value)
	{
		if (ncArrays_[arr].isMissingOrInvalid(value)) return Double.NaN;
		Converter c = ncaUnitConverters_[arr];
		return (c == null) ? value : c.convert(value);
	}

	public int getScalingExponent()
	{
		return scalingExponent_;
	}

	// ---------------------------------------------------------------------------------------
	// Extrema

	/** Smallest shown value (scaled), NaN if there is none. */
	public double getMinValue()
	{
		prepareExtrema();
		return dataMin_ / scalingFactor_;
	}

	/** Largest shown value (scaled), NaN if there is none. */
	public double getMaxValue()
	{
		prepareExtrema();
		return dataMax_ / scalingFactor_;
	}

	private synchronized void prepareExtrema()
	{
		if (needsGridding_) regrid();
		if (needsExtrema_) findExtrema();
	}

	/** Finds dataMin_ and dataMax_ over the output values that are shown. */
	protected void findExtrema()
	{
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		int count = (combination_ == PanCombinationType.COMPARE) ? 2 : 1;
		for (int k = 0; k < count; ++k) {
			double[] vals = outputVals_[k];
			if (vals == null) continue;
			for (double v : vals) {
				if (Double.isNaN(v) || Double.isInfinite(v)) continue;
				if (v < min) min = v;
				if (v > max) max = v;
			}
		}
		if (min > max) {
			min = Double.NaN;
			max = Double.NaN;
		}
		dataMin_ = min;
		dataMax_ = max;
		needsExtrema_ = false;
	}

	// ---------------------------------------------------------------------------------------
	// Listeners

	public void addDataListener(PanDataListener l)
	{
		listeners_.addIfAbsent(l);
	}

	public void removeDataListener(PanDataListener l)
	{
		listeners_.remove(l);
	}

	/** Marks the output for regridding and tells the listeners. */
	protected void dataChanged()
	{
		synchronized (this) {
			needsGridding_ = true;
			needsExtrema_ = true;
		}
		fireDataChanged();
	}

	protected void fireDataChanged()
	{
		PanDataEvent e = new PanDataEvent(this);
		for (PanDataListener l : listeners_) {
			l.dataChanged(e);
		}
	}
}
