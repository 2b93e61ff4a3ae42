package gov.nasa.giss.panoply.prefs;

/**
 * The favorite flag and the saved parameters (up to five, as strings) of one projection, by name.
 */
public class PanProjectionInfo
{
    /** Number of parameters kept, param0 to param4. */
    public static final int PARAM_COUNT = 5;

    private final String name_;
    private boolean favorite_;
    private final String[] params_ = new String[PARAM_COUNT];

    public PanProjectionInfo(String name, boolean favorite)
    {
        name_ = name;
        favorite_ = favorite;
    }

    public String getName() { return name_; }

    public boolean isFavorite() { return favorite_; }

    public void setFavorite(boolean favorite) { favorite_ = favorite; }

    /** Returns the parameter as stored, or null if it was never set. */
    public String getParam(int id) { return params_[id]; }

    public void setParam(int id, String value) { params_[id] = value; }
}
