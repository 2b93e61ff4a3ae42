/*
 * Builds the Save preferences section: three check boxes plus a PS/PDF paper size combo box, each
 * bound to one stored preference. As in PanLaunchPrefsPanel, the constructor loads values through
 * refreshPrivate before attaching listeners, and refreshing_ marks those loads so the check box
 * listeners do not write them back. Paper sizes are stored as PaperSize constant names and turned
 * back into constants by PaperSize.matching.
 */
package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.graphics.PaperSize;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanCheckBox;
import gov.nasa.giss.panoply.ui.PanEnumComboBox;
import gov.nasa.giss.panoply.ui.PanLabel;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;

import java.awt.event.ItemEvent;

import javax.swing.BoxLayout;

public class PanOutputPrefsPanel extends PanAbstractPrefsPanel
{
    private PanCheckBox imageDialogAlwaysCB_;
    private PanCheckBox pspdfVectorizedCB_;
    private PanCheckBox exportWarningCB_;
    private PanEnumComboBox pspdfPaperSizeCombo_;

//////////////////////////////////////////////////
//  CONSTRUCTORS 
//////////////////////////////////////////////////

    public PanOutputPrefsPanel()
    {
        super();

        createLayout();
        refreshPrivate();
        attachListeners();
    }

    private final void createLayout()
    {
        imageDialogAlwaysCB_ = PanCheckBox.create("Always show file dialog when saving plot graphics");

        pspdfVectorizedCB_ = PanCheckBox.create("Save PS and PDF plot graphics fully vectorized");
        pspdfPaperSizeCombo_ = PanEnumComboBox.create(PaperSize.class);

        exportWarningCB_ = PanCheckBox.create("Show large-file warning when exporting data");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        setBorder(GuiUtils.createPaddedTitleBorder("Save"));
        add(QuickBox.createLeftBox(imageDialogAlwaysCB_));

        add(QuickBox.createLeftBox(pspdfVectorizedCB_));
        // The leading spaces indent the paper size row relative to the check boxes above it.
        add(QuickBox.createLeftBox(PanLabel.create("       Output paper size for PS/PDF graphics: "), 
            pspdfPaperSizeCombo_));

        add(QuickBox.createLeftBox(exportWarningCB_));
    }

    private final void attachListeners()
    {
        imageDialogAlwaysCB_.addItemListener( e -> {
            if (refreshing_) return;
            prefs_.setBoolean(
                "files:save.image.dialog", imageDialogAlwaysCB_.isSelected() );
        });

        pspdfVectorizedCB_.addItemListener( e -> {
            if (refreshing_) return;
            prefs_.setBoolean(
                "files:save.pspdf.vectorized", pspdfVectorizedCB_.isSelected() );
        });

        pspdfPaperSizeCombo_.addItemListener( e -> {
            // Only SELECTED events write, because changing the selection also fires a DESELECTED
            // event for the old item; there is no refreshing_ check, so a refresh that changes the
            // selection writes the loaded size back.
            if (e.getStateChange() != ItemEvent.SELECTED) { return; } 
            PaperSize selected = (PaperSize)pspdfPaperSizeCombo_.getSelectedItem();
            prefs_.set("files:save.pspdf.paper", selected.name());
        });

        exportWarningCB_.addItemListener( e -> {
            if (refreshing_) return;
            prefs_.setBoolean(
                "files:save.export.warning", exportWarningCB_.isSelected() );
        });
    }


    @Override // PanAbstractPrefsPanel
    public void refresh() { refreshPrivate(); } 

    private final void refreshPrivate()
    {
        refreshing_ = true;

        // The paper size is read through PanPreferences.getSharedInstance(), while the other
        // values come from prefs_.
        PanPreferences preferences = PanPreferences.getSharedInstance();
        PaperSize pps = PaperSize.matching(
            preferences.getString("files:save.pspdf.paper"));

        imageDialogAlwaysCB_.setSelected(
            prefs_.getBoolean( "files:save.image.dialog" ) );

        pspdfVectorizedCB_.setSelected(
            prefs_.getBoolean( "files:save.pspdf.vectorized" ) );
        pspdfPaperSizeCombo_.setSelectedItem(pps);

        exportWarningCB_.setSelected(prefs_.getBoolean("files:save.export.warning"));

        refreshing_ = false;
    }
}
