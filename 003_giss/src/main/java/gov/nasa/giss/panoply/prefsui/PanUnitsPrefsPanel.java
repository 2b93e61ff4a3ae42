/*
 * Shows one check box for each alternative unit name, and each box stores its boolean under its
 * key and then calls PanNetcdfUtils.updateAltUnits so the choice takes effect at once. KEYS and
 * LABELS are parallel arrays matched by index, and boxes_ is sized from KEYS.
 */
package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.panoply.ui.PanCheckBox;
import gov.nasa.giss.panoply.util.PanNetcdfUtils;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Preferences for the alternative unit names that the data layer accepts: "C" as Celsius, "mb"
 * as millibar and "fraction" as percent. A change is stored and applied at once through
 * PanNetcdfUtils.updateAltUnits.
 */
public class PanUnitsPrefsPanel extends PanAbstractPrefsPanel
{
    private static final String[] KEYS = {
        "units:c_is_celsius", "units:mb_is_millibar", "units:fraction_is_percent" };
    private static final String[] LABELS = {
        "Interpret units \"C\" as degrees Celsius (not coulomb)",
        "Interpret units \"mb\" as millibar (not millibarn)",
        "Interpret units \"fraction\" as percent" };

    private final PanCheckBox[] boxes_ = new PanCheckBox[KEYS.length];

    public PanUnitsPrefsPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(GuiUtils.createPaddedTitleBorder("Units"));
        for (int i = 0; i < KEYS.length; i++) {
            boxes_[i] = PanCheckBox.create(LABELS[i]);
            // A 2-pixel strut goes between boxes, with none before the first.
            if (i > 0) { add(Box.createVerticalStrut(2)); }
            add(QuickBox.createLeftBox(boxes_[i]));
        }

        // The listeners are added only after this, so loading the saved values stores nothing
        // back.
        refresh();

        for (int i = 0; i < KEYS.length; i++) {
            // The lambda needs a final copy, because it cannot capture the changing loop variable.
            final int ii = i;
            boxes_[i].addItemListener(e -> {
                if (refreshing_) return;
                prefs_.setBoolean(KEYS[ii], boxes_[ii].isSelected());
                PanNetcdfUtils.updateAltUnits();
            });
        }
    }

    @Override // PanAbstractPrefsPanel
    public void refresh()
    {
        // setSelected fires item events, and without this guard each one would store its value
        // back and run updateAltUnits again.
        refreshing_ = true;
        for (int i = 0; i < KEYS.length; i++) {
            boxes_[i].setSelected(prefs_.getBoolean(KEYS[i]));
        }
        refreshing_ = false;
    }
}
