package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.panoply.ui.PanFrame;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

/**
 * The Preferences window: one shared frame with tabs for the launch and save options, units and
 * new-plot defaults, the color table library and the favorite color tables and projections.
 * Every change is stored in the shared preferences at once (they are saved to disk by the saver
 * and at quit); showing the window reloads the panels from the preferences.
 */
public final class PanPreferencesFrame extends PanFrame
{
    private static class Singleton {
        private static final PanPreferencesFrame INSTANCE = new PanPreferencesFrame();
    }

    public static PanPreferencesFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    private PanAbstractPrefsPanel[] panels_;

    private PanPreferencesFrame()
    {
        super("Preferences");
        initSharedWindow();
        createLayout();
        pack();
        placeOnScreen();
    }

    private void createLayout()
    {
        PanLaunchPrefsPanel launchPanel = new PanLaunchPrefsPanel();
        PanOutputPrefsPanel outputPanel = new PanOutputPrefsPanel();
        PanUnitsPrefsPanel unitsPanel = new PanUnitsPrefsPanel();
        PanPlotPrefsPanel plotPanel = new PanPlotPrefsPanel();
        panels_ = new PanAbstractPrefsPanel[] { launchPanel, outputPanel, unitsPanel, plotPanel };

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("General", stack(launchPanel, outputPanel));
        tabbedPane.addTab("Units & Plots", stack(unitsPanel, plotPanel));

        PanCommonPrefsTable ctTable = new PanCommonPrefsTable(new PanColorbarTableModel());
        ctTable.setName("colortable-library");
        tabbedPane.addTab("Color Tables", scroll(ctTable));

        JPanel faves = new JPanel(new GridLayout(1, 2, 8, 0));
        faves.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        faves.add(scroll(favoritesTable(new PanFavoritesTableModel(PanFavoritesTableModel.Kind.COLOR_TABLES), "colortable-favorites")));
        faves.add(scroll(favoritesTable(new PanFavoritesTableModel(PanFavoritesTableModel.Kind.PROJECTIONS), "projection-favorites")));
        tabbedPane.addTab("Favorites", faves);
        setContent(null, tabbedPane);
    }

    private static PanCommonPrefsTable favoritesTable(DefaultTableModel model, String name)
    {
        PanCommonPrefsTable table = new PanCommonPrefsTable(model);
        table.setName(name);
        return table;
    }

    private static JPanel stack(JPanel top, JPanel bottom)
    {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        p.add(top);
        p.add(Box.createVerticalStrut(8));
        p.add(bottom);
        p.add(Box.createVerticalGlue());
        return p;
    }

    private static JScrollPane scroll(PanCommonPrefsTable table)
    {
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(300, 320));
        return sp;
    }

    /** Reloads every panel from the preferences, then refreshes the frame's menus. */
    @Override
    public void refresh()
    {
        super.refresh();
        for (PanAbstractPrefsPanel p : panels_) {
            p.refresh();
        }
    }
}
