package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.panoply.data.PanData;

/**
 * The centre footnote of a plot: the smallest and largest value of the plotted data, formatted
 * with the scale's tick format. A zonal-average plot gives the extrema of the row averages.
 */
public class PanMinMaxNote extends PanPlotLabel
{
	private final PanData data_;

	public PanMinMaxNote(PanPlotMeta pmeta, PanData data)
	{
		super(pmeta, "");
		data_ = data;
	}

	/** The text is made from the data each time it is asked for. */
	@Override
	public String getText()
	{
		PanScaleMeta smeta = new PanScaleMeta(pmeta_, data_);
		double min = smeta.getDataMinimum();
		double max = smeta.getDataMaximum();
		if (Double.isNaN(min) || Double.isNaN(max)) return "Data min = NaN, max = NaN";
		return "Data min = " + smeta.getFormatter().sprintf(min)
			+ ", max = " + smeta.getFormatter().sprintf(max);
	}
}
