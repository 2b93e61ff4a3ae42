/*
 * Builds the Launch / Open preferences section: four stacked check boxes, each bound to one stored
 * preference in prefs_. The constructor creates the boxes, loads them in refreshPrivate, and only
 * then attaches listeners, so the first load cannot trigger writes. Later refreshes set
 * refreshing_ around the setSelected calls, and the listeners check it so that only user changes
 * are written. Dataset sorting is kept as an NcVarSorting name, not a boolean.
 */
package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.data.nc.NcConfig;
import gov.nasa.giss.data.nc.NcVarSorting;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanCheckBox;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class PanLaunchPrefsPanel extends PanAbstractPrefsPanel
{
	private PanCheckBox fileDialogAtLaunchCB_;
    private PanCheckBox expandNodesCB_;
    private PanCheckBox sortAlphabeticCB_;
    private PanCheckBox strictGribCB_;

//////////////////////////////////////////////////
//  CONSTRUCTORS 
//////////////////////////////////////////////////

    public PanLaunchPrefsPanel()
    {
        super();

        createLayout();
        refreshPrivate();
        attachListeners();
    }

    private final void createLayout()
    {
		fileDialogAtLaunchCB_  = PanCheckBox.create("Show open-file dialog at launch");
        expandNodesCB_ = PanCheckBox.create("Expand newly opened file nodes in datasets panel");
        sortAlphabeticCB_ = PanCheckBox.create("Sort datasets panel entries alphabetically (requires restart)");
        strictGribCB_ = PanCheckBox.create("Open GRIB-1 datasets in strict mode (requires restart)");

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(GuiUtils.createPaddedTitleBorder("Launch / Open"));
		add(QuickBox.createLeftBox(fileDialogAtLaunchCB_));
		add(Box.createVerticalStrut(2));
        add(QuickBox.createLeftBox(expandNodesCB_));
		add(Box.createVerticalStrut(2));
        add(QuickBox.createLeftBox(sortAlphabeticCB_));
		add(Box.createVerticalStrut(2));
		add(QuickBox.createLeftBox(strictGribCB_));
    }


    private final void attachListeners()
    {
		fileDialogAtLaunchCB_.addItemListener(e -> {
            if (refreshing_) return;
            prefs_.setBoolean("files:launch.dialog", fileDialogAtLaunchCB_.isSelected());
        });
        expandNodesCB_.addItemListener(e -> {
            if (!refreshing_) {
                prefs_.setBoolean("sources:nodes.expanded", expandNodesCB_.isSelected());
			}
            // The sources frame refresh sits outside the guard, so it runs on every state change
            // of this box, including one caused by refreshPrivate.
            PanSourcesFrame.getSharedInstance().refresh();
        });
        sortAlphabeticCB_.addItemListener(e -> {
            if (refreshing_) return;
            boolean selected = sortAlphabeticCB_.isSelected();
            if (selected) {
                // Sorting is stored as an enum name; refreshPrivate checks it with
                // NcVarSorting.ALPHA.matches, so any stored value other than ALPHA shows as
                // unchecked.
                prefs_.set("sources:datasets.sorting", NcVarSorting.ALPHA.name());
            } else {
                prefs_.set("sources:datasets.sorting", NcVarSorting.NONE.name());
            }
        });
        strictGribCB_.addItemListener(e -> {
            if (refreshing_) return;
            boolean selected = strictGribCB_.isSelected();
            prefs_.setBoolean("files:grib.strict", selected);
            // Besides being saved as a preference, the strict flag is pushed into NcConfig at
            // once.
            NcConfig.setGrib1Strict(selected);
		});
    }


    @Override // PanAbstractPrefsPanel
    public void refresh() { refreshPrivate(); } 

    private final void refreshPrivate()
    {
        refreshing_ = true;

        fileDialogAtLaunchCB_.setSelected(prefs_.getBoolean("files:launch.dialog"));
        expandNodesCB_.setSelected( prefs_.getBoolean( "sources:nodes.expanded" ) );
        sortAlphabeticCB_.setSelected( 
            NcVarSorting.ALPHA.matches(prefs_.getString("sources:datasets.sorting")) );
        strictGribCB_.setSelected(prefs_.getBoolean("files:grib.strict"));

        refreshing_ = false;
    }
}
