package gov.nasa.giss.panoply.plot;

/**
 * On log scales altValue is the log of the value; on standard scales it equals the value.
 */
public class PanScaleTick
{
    private final double value_;
    private final double altValue_;
    private TickType type_;

    public static enum TickType {ENDPOINT, MAJOR, MINOR, LEAST}

    public PanScaleTick(double value, double altValue, TickType type)
    {
        value_ = value;
        altValue_ = altValue;
        type_ = type;
    }

    /** Returns the tick value in local coordinates.
     */
    public double getValue()
    {
        return value_;
    }

    /** Returns the tick value in an alternate coordinate system.
     *@return The alternate coordinate value.
     */
    public double getAlternativeValue()
    {
        return altValue_;
    }

    public TickType getType()
    {
        return type_;
    }

    /**
     * Counts ENDPOINT as major.
     */
    public boolean isMajor()
    {
        return (type_==TickType.MAJOR || type_==TickType.ENDPOINT);
    }

    /**
     * Log tick building promotes ticks to MAJOR after creation.
     */
    public void setType(TickType type)
    {
        type_ = type;
    }
}
