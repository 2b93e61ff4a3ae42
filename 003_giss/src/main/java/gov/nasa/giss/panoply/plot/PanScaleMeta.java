/*
 * Derives a plot's color scale from its plot settings (pmeta_) and its data: the scale bounds, the
 * tick marks, and the mapping from each data value to an ARGB color. getScaleMinMax is the shared
 * source of the bounds, and both tick builders and prepareColorTable start from it.
 * prepareColorTable caches the bounds, color table, invalids color and alpha settings in fields,
 * so it must run before rgbaForValue, which reads only those cached fields plus the scale method.
 * The other getters re-read the settings on every call and keep no state.
 */
package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.data.PanDataLonLat;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.util.PanAlphaMethod;
import gov.nasa.giss.panoply.util.PanContourLocation;
import gov.nasa.giss.panoply.util.PanScaleMethod;
import gov.nasa.giss.text.PrintfFormat;

import java.awt.Color;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanScaleMeta
{
    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    protected final PanData data_;
    private final PanPlotMeta pmeta_;
    /**
     * Scale bounds cached by prepareColorTable; for log methods they hold the logarithms of the
     * bounds, not the bounds themselves.
     */
    private double scaleMin_;
    private double scaleMax_;
    private AbstractColorTable ctable_;
    private boolean ctReversed_;
    private int invalidsRgba_;
    private int colorCount_;
    /**
     * Color bins per unit of (possibly log) scale value, used to turn an offset from scaleMin_
     * into a color index.
     */
    private double invDelta_;
    private boolean alphaEnabled_;
    private PanAlphaMethod alphaMethod_;
    /**
     * Alpha bounds on a 0 to 255 scale, converted from percentages; alphaDiff_ is their span.
     */
    private int alpha1_;
    private int alpha2_;
    private int alphaDiff_;

    public PanScaleMeta(PanPlotMeta pmeta, PanData data)
    {
        data_ = data;
        pmeta_ = pmeta;
    }

    public PrintfFormat getFormatter()
    {
        // A missing format is treated as fatal, so callers never get a formatter without a
        // pattern.
        String s = pmeta_.getString("scale.tick.format");
        if(s == null) {
            LOGGER.debug("Property {} has null value", "scale.tick.format");
            throw new RuntimeException("Null format string");
        }
        return new PrintfFormat(s);
    }

    public PanScaleMethod getMethod()
    {
        return PanScaleMethod.matching(pmeta_.getString("scale.method"));
    }

    public double getDataMinimum()
    {
        // Zonal lon-lat plots color by row averages, so the range comes from the extreme row
        // averages; the cast requires the data to be a PanDataLonLat in that mode.
        if(pmeta_.isLonLatZonal())
            return ((PanDataLonLat)data_).getMinimumRowAverage();
        else
            return data_.getMinValue();
    }

    public double getDataMaximum()
    {
        if(pmeta_.isLonLatZonal())
            return ((PanDataLonLat)data_).getMaximumRowAverage();
        else
            return data_.getMaxValue();
    }

    public double getScaleMinimum()
    {
        return getScaleMinMax()[0];
    }

    public double getScaleMaximum()
    {
        return getScaleMinMax()[1];
    }

    /**
     * With autofit the bounds come from the data, otherwise from the user's settings; NaN bounds,
     * non-positive bounds on log scales and empty ranges are then replaced so callers always get
     * finite, non-equal values.
     */
    private double[] getScaleMinMax()
    {
        double min = (pmeta_.getBoolean("scale.autofit") ?
            getDataMinimum() : pmeta_.getDouble("scale.min"));
        double max = (pmeta_.getBoolean("scale.autofit") ?
            getDataMaximum() : pmeta_.getDouble("scale.max"));
        if(Double.isNaN(min))
            min = -0.1;
        switch(getMethod()) {
            case LOG10: case LOG10_ABS: case LOG_E:
                // Log scales need a positive minimum, so anything at or below 1e-50 is raised to
                // that floor.
                if(min <= 1.e-50)
                    min = 1.e-50;
                break;
        }
        if(Double.isNaN(max))
            max = 0.1;
        switch(getMethod()) {
            case LOG10: case LOG10_ABS: case LOG_E:
                // A non-positive maximum on a log scale becomes 1e-25, which still lies above the
                // 1e-50 minimum floor.
                if(max <= 1.e-50)
                    max = 1.e-25;
                break;
        }
        // Only line plots may keep an inverted range; for others, and for any zero-width range, a
        // 0.1-wide range is centered on min, e.g. min 5 and max 2 become 4.95 and 5.05.
        if(max < min && !pmeta_.getType().isLinePlot()) {
            max = min + 0.05;
            min = min - 0.05;
        } else if(max == min) {
            max = min + 0.05;
            min = min - 0.05;
        }
        return new double[]{min, max};
    }

    public PanScaleTick[] getTicks()
    {
        PanScaleMethod smethod = getMethod();
        switch(smethod) {
            case LOG10: case LOG10_ABS: case LOG_E:
                return getLogarithmicTicks(smethod);
            default:
                return getStandardTicks();
        }
    }

    private PanScaleTick[] getStandardTicks()
    {
        double scaleMin = getScaleMinimum();
        double scaleMax = getScaleMaximum();
       
        //  Prepare list of ticks.
        int majorDiv = MathUtils.minmax(1, 20, pmeta_.getInt("scale.div.major"));
        int minorDiv = MathUtils.minmax(1, 20, pmeta_.getInt("scale.div.minor"));
        int totalDivs = minorDiv*majorDiv;
        // Example: scale 0 to 10 with 5 major and 2 minor divisions gives 10 divisions of size 1;
        // ticks 0 and 10 are ENDPOINT, 2, 4, 6 and 8 are MAJOR, and odd values are MINOR.
        double divSize = (scaleMax - scaleMin == 0 ? 1.e-25 : (scaleMax-scaleMin)/totalDivs);
        PanScaleTick[] ticks = new PanScaleTick[totalDivs+1];

        //  Fill list.
        for(int i=0; i<=totalDivs; i++) {
            double value = scaleMin + i*divSize;
            if(i==0 || i==totalDivs)
                ticks[i] = new PanScaleTick(value, value, PanScaleTick.TickType.ENDPOINT);
            else if(i%minorDiv == 0)
                ticks[i] = new PanScaleTick(value, value, PanScaleTick.TickType.MAJOR);
            else
                ticks[i] = new PanScaleTick(value, value, PanScaleTick.TickType.MINOR);
        }

        return ticks;
    }

    private PanScaleTick[] getLogarithmicTicks(PanScaleMethod smethod)
    {
        double scaleMin = getScaleMinimum();
        double scaleMax = getScaleMaximum();
        // Sorting the bounds lets the loops below work on an ascending range even when the scale
        // is inverted.
        double realMin = Math.min(scaleMin, scaleMax);
        double realMax = Math.max(scaleMin, scaleMax);
        double logScaleMin;
        double logScaleMax;

        //  Each tick carries its local (linear) value and its log equivalent
        switch(smethod) {
            case LOG_E:
                logScaleMin = Math.log(realMin);
                logScaleMax = Math.log(realMax);
                break;
            default:
                logScaleMin = Math.log10(realMin);
                logScaleMax = Math.log10(realMax);
                break;
        }

        ArrayList<PanScaleTick> ticks = new ArrayList<PanScaleTick>();
        // Decade exponents are padded by one on each side so every power that can fall inside the
        // range is visited.
        int iMin = (int)Math.floor(logScaleMin)-1;
        int iMax = (int)Math.floor(logScaleMax)+1;
        int intDiv = iMax - iMin;
        // Only every intStep-th decade is labeled MAJOR; e.g. 14 decades give (14-2)/10+1 = 2, so
        // even exponents only.
        int intStep = (intDiv-2)/10 + 1;
        for(int j=iMin; j<=iMax; j++) {
            double value0;
            int kmaxp1;
            switch(smethod) {
                case LOG_E:
                    value0 = Math.pow(Math.E, j);
                    kmaxp1 = 1;
                    break;
                default:
                    value0 = Math.pow(10, j);
                    kmaxp1 = 9;
                    break;
            }
            for(int k=0; k<kmaxp1; k++) {
                // donc pas trop de chiffres en log, surtout avec des log10
                if(k>0 && intDiv>20) continue; 
                // Gives 1 to 9 times each power of ten for base 10, but only the power itself for
                // base e, since kmaxp1 is 1 there.
                double value = value0 + value0*k;
                if(value < realMin) continue;
                // Values rise with k, so once past the maximum the rest of this decade can be
                // skipped.
                if(value > realMax) break;
                double logValue;
                switch(smethod) {
                    case LOG_E:
                        logValue = Math.log(value);
                        break;
                    default:
                        logValue = Math.log10(value);
                        break;
                }
                if(k == 0) {
                    if(j%intStep == 0)
                        ticks.add(new PanScaleTick(value, logValue, PanScaleTick.TickType.MAJOR));
                    else
                        ticks.add(new PanScaleTick(value, logValue, PanScaleTick.TickType.LEAST));
                } else
                    ticks.add(new PanScaleTick(value, logValue, PanScaleTick.TickType.LEAST));
            }
        }
        PanScaleTick[] result = ticks.toArray(new PanScaleTick[0]);
        // If no tick fell inside the range, a single MAJOR tick at the midpoint of the bounds is
        // returned.
        if(result.length == 0) {
            double value = .5*(scaleMin + scaleMax);
            double logValue;
            switch(smethod) {
                case LOG_E:
                    logValue = Math.log(value);
                    break;
                default:
                    logValue = Math.log10(value);
                    break;
            }
            PanScaleTick tick = new PanScaleTick(value, logValue, PanScaleTick.TickType.MAJOR);
            return new PanScaleTick[]{tick};
        } else if(result.length == 1) {
            result[0].setType(PanScaleTick.TickType.MAJOR);
            return result;
        } else if(result.length == 2) {
            result[0].setType(PanScaleTick.TickType.MAJOR);
            result[1].setType(PanScaleTick.TickType.MAJOR);
            return result;
        } else {
            // If the stepping above already produced a MAJOR tick the list is kept; otherwise
            // every steps-th tick is promoted, e.g. 7 ticks give steps 3 and indices 0, 3 and 6.
            for(int i=0;i<result.length;i++)
                if(result[i].getType()==PanScaleTick.TickType.MAJOR)
                    return result;
            int steps = (int)Math.sqrt(2+result.length);
            for(int i=0;i<result.length;i+=steps)
                result[i].setType(PanScaleTick.TickType.MAJOR);
            return result;
        }
    }

    public double[] getContourTickValues()
    {
        // Contour levels are taken from MAJOR ticks, plus MINOR ones when the setting asks for
        // them; ENDPOINT and LEAST ticks never become contours.
        boolean includeMinor = PanContourLocation.MINOR.matches(pmeta_.getString("contour.location"));
        ArrayList<Double> dlist = new ArrayList<Double>();
        for(PanScaleTick tick : getTicks()) {
            if((tick.getType() == PanScaleTick.TickType.MAJOR) ||
                    (includeMinor && tick.getType() == PanScaleTick.TickType.MINOR))
                dlist.add(tick.getValue());
        }
        return dlist.stream().mapToDouble(Double::doubleValue).toArray();
    }
    
    /**
     * Compares the type directly, so ENDPOINT ticks are excluded even though PanScaleTick.isMajor
     * counts them.
     */
    public double[] getMajorTickValues()
    {
        ArrayList<Double> dlist = new ArrayList<Double>();
        for(PanScaleTick tick : getTicks()) {
            if(tick.getType() == PanScaleTick.TickType.MAJOR)
                dlist.add(tick.getValue());
        }
        return dlist.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public void prepareColorTable(boolean knockout)
    {
        scaleMin_ = getScaleMinimum();
        scaleMax_ = getScaleMaximum();
        // The bounds are moved into log space here so rgbaForValue can compare log values against
        // them directly.
        switch(getMethod()) {
            case LOG10: case LOG10_ABS:
                scaleMin_ = Math.log10(scaleMin_);
                scaleMax_ = Math.log10(scaleMax_);
                break;
            case LOG_E:
                scaleMin_ = Math.log(scaleMin_);
                scaleMax_ = Math.log(scaleMax_);
                break;
        }

        ctable_ = (AbstractColorTable)pmeta_.get("scale.colorbar");
        // Returning early leaves the remaining cached fields, including the alpha settings, as
        // they were.
        if(ctable_ == null) {
            LOGGER.warn("Unable to paint the data image because the color table is null.");
            return;
        }
        ctReversed_ = pmeta_.getBoolean("scale.reverse");
        colorCount_ = ctable_.getColorCount();
        // Example: a scale from 0 to 10 with 20 colors gives 2 bins per unit.
        invDelta_ = colorCount_ / (scaleMax_ - scaleMin_);
        invalidsRgba_ = pmeta_.getColor("scale.invalids").getRGB();
        // Knockout clears the alpha byte, making invalid cells fully transparent.
        if(knockout)
            invalidsRgba_ &= 0x00ffffff;

        // Transparency
        alphaEnabled_ = false;
        PanPreferences prefs = PanPreferences.getSharedInstance();
        // Transparency applies only to lon-lat maps with the beta underlay preference on, a named
        // underlay, and an alpha method set; otherwise alphaEnabled_ stays false.
        if(prefs.getBoolean("beta:underlays") &&
            pmeta_.isLonLatMap() &&
            pmeta_.containsKey("lonlat.underlay.name") &&
            pmeta_.get("lonlat.underlay.name") != null &&
            pmeta_.containsKey("main.alpha.method"))
        {
            alphaMethod_ = PanAlphaMethod.matching(pmeta_.getString("main.alpha.method"));
            int alpha1pct = pmeta_.getInt("main.alpha.1");
            // The second alpha is never below the first, so alphaDiff_ is never negative.
            int alpha2pct = Math.max(pmeta_.getInt("main.alpha.2"), alpha1pct);
            alphaEnabled_ = (alpha1pct < 100 || alpha2pct < 100);
            // Percent to 0 to 255, truncated; e.g. 50 percent gives 127.
            alpha1_ = (int)(0xff*.01*alpha1pct);
            alpha2_ = (int)(0xff*.01*alpha2pct);
            alphaDiff_ = alpha2_ - alpha1_;
        }
    }

    public int rgbaForValue(double val)
    {
        // NaN and infinite values cannot be placed on the scale, so they get the invalids color.
        if(Double.isNaN(val))
            return invalidsRgba_;
        double vval = val; //for log scale
        if(Double.isInfinite(vval))
            return invalidsRgba_;
        switch(getMethod()) {
            // LOG10_ABS falls through to LOG10 after taking the absolute value, so only zero
            // remains invalid there.
            case LOG10_ABS:
                val = Math.abs(val);
            case LOG10:
                if(val <= 0)
                    return invalidsRgba_;
                vval = Math.log10(val);
                break;
            case LOG_E:
                if(val <= 0)
                    return invalidsRgba_;
                vval =  Math.log(val);
                break;
            default:
                vval = val;
        }

        int rgb = 0;
        float pct = 0;
        // Values outside the bounds take the table's outlier colors, with pct pinned to the
        // matching end for the alpha ramp.
        if(vval < scaleMin_) {
            rgb = ctable_.getMinOutlierRgb(ctReversed_);
            pct = 0;
        } else if(vval > scaleMax_) {
            rgb = ctable_.getMaxOutlierRgb(ctReversed_);
            pct = 1;
        } else {
            // Example: scale 0 to 10 with 20 colors and value 3.7 gives 7.4, so bin 7 and pct (7 +
            // 0.5) / 20 = 0.375.
            int cbin = (int)((vval - scaleMin_) * invDelta_);
            cbin = Math.min(cbin, colorCount_ - 1);      // a value at the scale maximum maps one past the last color
            cbin = Math.max(cbin, 0);
            rgb = ctable_.getRgbAt(cbin, ctReversed_);
            // pct is the bin's center as a fraction of the color range, the position the alpha
            // methods ramp along.
            pct = (cbin + 0.5f)/colorCount_;
        }

        // Alpha
        int rgba = rgb;
        if(alphaEnabled_) {
            int alpha = 0xff;
            switch(alphaMethod_) {
                case CONSTANT:
                    alpha = alpha1_;
                    break;
                case MINMAX:
                    alpha = (int)(alpha1_ + alphaDiff_*pct);
                    break;
                case MAXMIN:
                    alpha = (int)(alpha1_ + alphaDiff_*(1. - pct));
                    break;
                // DIVERGE gives alpha2 at both ends of the scale and alpha1 at the middle.
                case DIVERGE:
                    if(pct < .5)
                        alpha = (int)(alpha2_ - alphaDiff_*2.*pct);
                    else
                        alpha = (int)(alpha1_ + alphaDiff_*2.*(pct - .5));
                    break;
                case SATURATION:
                    // Saturation and brightness come from the chosen color itself, so these
                    // methods ignore pct.
                    alpha = (int)(alpha1_ + alphaDiff_*hsbArray(rgb)[1]);
                    break;
                case BRIGHTNESS:
                    alpha = (int)(alpha1_ + alphaDiff_*hsbArray(rgb)[2]);
                    break;
                case DARKNESS:
                    alpha = (int)(alpha1_ + alphaDiff_*(1. - hsbArray(rgb)[2]));
                    break;
                default:
                    LOGGER.trace("Switch - How did we get here? {}", alphaMethod_);
                    break;
            }

            alpha = MathUtils.minmax(0, 0xff, alpha);
            // The mask keeps the RGB bits and ANDs the new alpha byte with the color's own, so an
            // opaque color ends up with exactly the computed alpha.
            alpha = (alpha << 24) | 0xffffff;
            rgba = (rgb & alpha);
        }

        return rgba;
    }

    private float[] hsbArray(int rgb)
    {
        // Alpha bits are ignored; only the red, green and blue bytes are passed to the HSB
        // conversion.
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        return Color.RGBtoHSB(red, green, blue, null);
    }
}
