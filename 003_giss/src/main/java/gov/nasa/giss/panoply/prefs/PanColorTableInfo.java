package gov.nasa.giss.panoply.prefs;

/**
 * The favorite flag of one color table, by name.
 */
public class PanColorTableInfo
{
    private final String name_;
    private boolean favorite_;

    public PanColorTableInfo(String name, boolean favorite)
    {
        name_ = name;
        favorite_ = favorite;
    }

    public String getName() { return name_; }

    public boolean isFavorite() { return favorite_; }

    public void setFavorite(boolean favorite) { favorite_ = favorite; }
}
