package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.panoply.prefs.PanColorTablePrefs;
import gov.nasa.giss.panoply.prefs.PanFavoritesEvent;
import gov.nasa.giss.panoply.prefs.PanFavoritesListener;
import gov.nasa.giss.panoply.prefs.PanProjectionPrefs;

import javax.swing.SwingUtilities;

/**
 * Table of the color tables or the projections with a check box column that marks the favorites.
 * Checking a box sets the favorite in PanColorTablePrefs or PanProjectionPrefs; a favorite set
 * elsewhere (such as in the Color Tables window) shows here through the favorites listener.
 */
public class PanFavoritesTableModel
extends PanPrefsTableModel
implements PanFavoritesListener
{
    /** Which favorites a model shows. */
    public enum Kind { COLOR_TABLES, PROJECTIONS }

    private final Kind kind_;
    private String[] names_;

    public PanFavoritesTableModel(Kind kind)
    {
        kind_ = kind;
        if (kind_ == Kind.COLOR_TABLES) {
            names_ = PanColorTablePrefs.getSharedInstance().getAllNames();
            PanColorTablePrefs.getSharedInstance().addFavoritesListener(this);
        } else {
            names_ = PanProjectionPrefs.getSharedInstance().getAllNames();
            PanProjectionPrefs.getSharedInstance().addFavoritesListener(this);
        }
    }

    @Override
    public int getColumnCount() { return 2; }

    @Override
    public int getRowCount()
    {
        // Called by the DefaultTableModel constructor before names_ is set.
        if (names_ == null) { return 0; }
        return names_.length;
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
        return (col == 0 ? Boolean.class : String.class);
    }

    @Override
    public String getColumnName(int col)
    {
        return (col == 0 ? "Favorite" : "Name");
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        if (col == 1) {
            return names_[row];
        }
        return Boolean.valueOf(isFavorite(names_[row]));
    }

    @Override
    public boolean isCellEditable(int row, int col) { return (col == 0); }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        boolean fave = ((Boolean)value).booleanValue();
        if (kind_ == Kind.COLOR_TABLES) {
            PanColorTablePrefs.getSharedInstance().setFavorite(names_[row], fave);
        } else {
            PanProjectionPrefs.getSharedInstance().setFavorite(names_[row], fave);
        }
        // A locked name (equirectangular) keeps its flag, so the row is redrawn from the prefs.
        fireTableRowsUpdated(row, row);
    }

    private boolean isFavorite(String name)
    {
        if (kind_ == Kind.COLOR_TABLES) {
            return PanColorTablePrefs.getSharedInstance().isFavorite(name);
        }
        return PanProjectionPrefs.getSharedInstance().isFavorite(name);
    }

    /** Re-reads the names too, since a color table may have been added to the list. */
    @Override
    public void statusChanged(PanFavoritesEvent e)
    {
        SwingUtilities.invokeLater(() -> {
            names_ = (kind_ == Kind.COLOR_TABLES ? PanColorTablePrefs.getSharedInstance().getAllNames()
                : PanProjectionPrefs.getSharedInstance().getAllNames());
            fireTableDataChanged();
        });
    }
}
