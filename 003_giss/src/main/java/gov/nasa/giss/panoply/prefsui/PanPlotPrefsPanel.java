/*
 * Lets the user choose the default color table and map projection from combo boxes filled with
 * every name the color table and projection prefs list. The constructor builds the layout, loads
 * the saved choices through refresh(), and only then adds the listeners, so that first load stores
 * nothing; after that, each selection the user makes is written under its key.
 */
package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.panoply.prefs.PanColorTablePrefs;
import gov.nasa.giss.panoply.prefs.PanProjectionPrefs;
import gov.nasa.giss.panoply.ui.PanLabel;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;

import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Preferences for new lon-lat plots: the default color table and the default map projection,
 * stored under plot:lonlat.colortable and plot:lonlat.proj.name and read when a plot is created.
 */
public class PanPlotPrefsPanel extends PanAbstractPrefsPanel
{
    private final JComboBox<String> ctableCombo_;
    private final JComboBox<String> projCombo_;

    public PanPlotPrefsPanel()
    {
        ctableCombo_ = new JComboBox<String>(PanColorTablePrefs.getSharedInstance().getAllNames());
        projCombo_ = new JComboBox<String>(PanProjectionPrefs.getSharedInstance().getAllNames());
        ctableCombo_.setName("default-colortable");
        projCombo_.setName("default-projection");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(GuiUtils.createPaddedTitleBorder("New Lon-Lat Plots"));
        add(QuickBox.createLeftBox(PanLabel.create("Default color table: "), ctableCombo_));
        add(Box.createVerticalStrut(2));
        add(QuickBox.createLeftBox(PanLabel.create("Default map projection: "), projCombo_));

        refresh();

        ctableCombo_.addItemListener(e -> {
            // A change of selection also fires DESELECTED for the old item, so only SELECTED
            // stores a value, and nothing is stored while refresh() is setting the combo.
            if (refreshing_ || e.getStateChange() != ItemEvent.SELECTED) return;
            prefs_.set("plot:lonlat.colortable", (String)ctableCombo_.getSelectedItem());
        });
        projCombo_.addItemListener(e -> {
            if (refreshing_ || e.getStateChange() != ItemEvent.SELECTED) return;
            prefs_.set("plot:lonlat.proj.name", (String)projCombo_.getSelectedItem());
        });
    }

    @Override // PanAbstractPrefsPanel
    public void refresh()
    {
        refreshing_ = true;
        // Color tables may have been added to the list since the combo was filled.
        String[] names = PanColorTablePrefs.getSharedInstance().getAllNames();
        // Only the count is compared, so a list whose names changed but whose length stayed the
        // same keeps the old model.
        if (names.length != ctableCombo_.getItemCount()) {
            ctableCombo_.setModel(new DefaultComboBoxModel<String>(names));
        }
        // If the stored name is null or matches no item, the combo keeps its current selection,
        // because equalsIgnoreCase(null) is false.
        selectIgnoringCase(ctableCombo_, prefs_.getString("plot:lonlat.colortable"));
        selectIgnoringCase(projCombo_, prefs_.getString("plot:lonlat.proj.name"));
        refreshing_ = false;
    }

    private static void selectIgnoringCase(JComboBox<String> combo, String name)
    {
        for (int i = 0; i < combo.getItemCount(); i++) {
            // Case is ignored, so a stored "Rainbow" selects an item "rainbow", and the first
            // match found wins.
            if (combo.getItemAt(i).equalsIgnoreCase(name)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
