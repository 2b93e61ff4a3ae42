/*
 * Builds the Sources window's View menu in three sections: radio items choosing the visible
 * subpanel, radio items choosing which variable class the datasets subpanel lists, and check items
 * toggling the info panel and its enhanced mode. Working actions are attached only when the owning
 * frame is a PanSourcesFrame; for any other frame the items get null actions and end up disabled.
 * refreshPrivate(), run at the end of construction and on every refresh(), re-syncs selection and
 * enablement from the frame's visible subpanel and from PanPreferences. setVisibleVarClass()
 * routes the variable-class choices to the datasets panel.
 */
package gov.nasa.giss.panoply.menu;

import gov.nasa.giss.data.nc.NcVarClass;
import gov.nasa.giss.panoply.action.PanToggleSourcesEnhancedAction;
import gov.nasa.giss.panoply.action.PanToggleSourcesInfoAction;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.sources.PanBookmarksPanel;
import gov.nasa.giss.panoply.sources.PanCatalogsPanel;
import gov.nasa.giss.panoply.sources.PanDnVPanel;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.sources.PanSourcesPanel;
import gov.nasa.giss.panoply.ui.PanFrame;

import java.awt.event.ActionEvent;
import java.lang.invoke.MethodHandles;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
<code>PanViewSourcesMenu</code> is a <code>javax.swing.JMenu</code> that
customizes the view in the Sources window.
<br/>
<br/>
<table border="1" cellspacing="0">
    <tr><td> Show Datasets             </td><td> first item in the <code>subpanelGroup</code> button group </td></tr>
    <tr><td> Show Catalogs             </td><td> second item in the <code>subpanelGroup</code> button group </td></tr>
    <tr><td> Show Bookmarks            </td><td> third item in the <code>subpanelGroup</code> button group </td></tr>
    <tr><td> Georeferenced Variables   </td><td> first item in the <code>varGroup</code> button group </td></tr>
    <tr><td> Plottable Variables       </td><td> second item in the <code>varGroup</code> button group </td></tr>
    <tr><td> All Variables             </td><td> third item in the <code>varGroup</code> button group </td></tr>
    <tr><td> Show/Hide Info Panel      </td><td>  <code>gov.nasa.giss.panoply.action.PanToggleSourcesInfoAction</code></td></tr>
    <tr><td> Enhanced Info Panel       </td><td> <code>gov.nasa.giss.panoply.action.PanToggleSourcesEnhancedAction</code></td></tr>
</table>
<br/>
*/
public class PanViewSourcesMenu extends PanMenu {
	
	private static final Logger LOGGER = 
	    LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	/**
	 * Kept as fields so refreshPrivate() can reselect and re-enable them after construction.
	 */
	private final JRadioButtonMenuItem miShowDatasets_, miShowCatalogs_, miShowBookmarks_;
	private final JRadioButtonMenuItem miGeoreferenced_, miPlottable_, miAllVars_;
	private final JCheckBoxMenuItem miToggleInfo_, miToggleEnhanced_;
	
	public PanViewSourcesMenu(PanFrame parent) {
		super(parent, "view-sources-menu");
		
		final boolean parentIsSources = (parent instanceof PanSourcesFrame);

        // controlling subpanel show/hide:
        AbstractAction datasetsAction = null;
        AbstractAction catalogsAction = null;
        AbstractAction bookmarksAction = null;
        // sframe is captured by the three anonymous actions, each of which switches the frame to
        // one subpanel.
        if (parentIsSources) {
            final PanSourcesFrame sframe = (PanSourcesFrame) parent;
            datasetsAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sframe.showSubpanel(PanSourcesFrame.Subpanel.DATASETS);
                }
            };
            catalogsAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sframe.showSubpanel(PanSourcesFrame.Subpanel.CATALOGS);
                }
            };
            bookmarksAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sframe.showSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS);
                }
            };
        }

        miShowDatasets_  = makeRadioButtonItemFromProperties("show-datasets",  datasetsAction);
        miShowCatalogs_  = makeRadioButtonItemFromProperties("show-catalogs",  catalogsAction);
        miShowBookmarks_ = makeRadioButtonItemFromProperties("show-bookmarks", bookmarksAction);
        // This enablement is provisional; refreshPrivate() at the end of the constructor adjusts
        // it.
        add(miShowDatasets_) .setEnabled(parentIsSources);
        add(miShowCatalogs_) .setEnabled(parentIsSources);
        add(miShowBookmarks_).setEnabled(parentIsSources);

        // The group keeps at most one subpanel item selected. Datasets starts selected for a
        // Sources frame until refreshPrivate() reads the subpanel that is actually visible.
        final ButtonGroup subpanelGroup = new ButtonGroup();
        subpanelGroup.add(miShowDatasets_);
        subpanelGroup.add(miShowCatalogs_);
        subpanelGroup.add(miShowBookmarks_);
        miShowDatasets_.setSelected(parentIsSources);

        // controlling shown vars in dataset subpanel:
        addSeparator();
        AbstractAction georefAction = null;
        AbstractAction griddableAction = null;
        AbstractAction allVarsAction = null;
        if (parentIsSources) {
            georefAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisibleVarClass(NcVarClass.GEOREFERENCED);
                }
            };
            griddableAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisibleVarClass(NcVarClass.GRIDDABLE);
                }
            };
            allVarsAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisibleVarClass(NcVarClass.ALL);
                }
            };
        }

        miGeoreferenced_ = makeRadioButtonItemFromProperties("show-georeferenced-vars", georefAction);
        miPlottable_     = makeRadioButtonItemFromProperties("show-plottable-vars",     griddableAction);
        miAllVars_       = makeRadioButtonItemFromProperties("show-all-vars",           allVarsAction);
        add(miGeoreferenced_).setEnabled(parentIsSources);
        add(miPlottable_)    .setEnabled(parentIsSources);
        add(miAllVars_)      .setEnabled(parentIsSources);

        // No item of this group is selected here; refreshPrivate() selects one from the saved
        // preference when the datasets subpanel is showing.
        final ButtonGroup varGroup = new ButtonGroup();
        varGroup.add(miGeoreferenced_);
        varGroup.add(miPlottable_);
        varGroup.add(miAllVars_);

        // controlling info panel:
        addSeparator();
        // Shared singleton actions for a Sources frame; for other frames the action is null and
        // refreshPrivate() disables the item.
        AbstractAction infoAction = (parentIsSources ? PanToggleSourcesInfoAction.getSharedInstance() : null);
		miToggleInfo_ = makeCheckBoxItemFromProperties("toggle-info", infoAction);
        add(miToggleInfo_);

        AbstractAction enhancedAction = (parentIsSources ? PanToggleSourcesEnhancedAction.getSharedInstance() : null);
		miToggleEnhanced_ = makeCheckBoxItemFromProperties("toggle-enhanced-mode", enhancedAction);
        add(miToggleEnhanced_);

        refreshPrivate();
	}

    @Override
    public void refresh() {
        // The inherited refresh runs first, so the states set by refreshPrivate() are the last
        // ones applied to these items.
        super.refresh();

        refreshPrivate();
    }
    
    private final void refreshPrivate() {

        final boolean parentIsSources = (pframe_ instanceof PanSourcesFrame);
        if (parentIsSources) {

            final PanPreferences prefs = PanPreferences.getSharedInstance();

            // Selection follows the subpanel actually showing, not the last menu choice. For
            // example, with a PanCatalogsPanel visible, Catalogs is selected, the three
            // variable-class items are disabled and keep their previous selection, Show/Hide Info
            // is enabled and Enhanced is disabled.
            final PanSourcesPanel vsp = ((PanSourcesFrame) pframe_).getVisibleSubpanel();
            final boolean isDatasets  = (vsp instanceof PanDnVPanel);
            final boolean isCatalogs  = (vsp instanceof PanCatalogsPanel);
            final boolean isBookmarks = (vsp instanceof PanBookmarksPanel);
            
            miShowDatasets_.setSelected(isDatasets);
            miShowCatalogs_.setSelected(isCatalogs);
            miShowBookmarks_.setSelected(isBookmarks);

            miGeoreferenced_.setEnabled(isDatasets);
            miPlottable_.setEnabled(isDatasets);
            miAllVars_.setEnabled(isDatasets);

            // The variable-class radios are resynced from the stored "sources:datasets.varclass"
            // string only while datasets are showing.
            if (isDatasets) {
                final String vclass = prefs.getString("sources:datasets.varclass");
                miGeoreferenced_.setSelected(NcVarClass.GEOREFERENCED.matches(vclass));
                miPlottable_.setSelected(NcVarClass.GRIDDABLE.matches(vclass));
                miAllVars_.setSelected(NcVarClass.ALL.matches(vclass));
            }
            
            // info panel and enhanced mode:
            
            if (miToggleInfo_ != null) {
                // The check state comes from the stored preference rather than from the action, so
                // the item shows the saved setting even while it is disabled.
                final boolean isOn = prefs.getBoolean("sources:info.vis");
                miToggleInfo_.setEnabled(isDatasets || isCatalogs);
                miToggleInfo_.setSelected(isOn);
            }
            if (miToggleEnhanced_ != null) {
                final boolean isOn = prefs.getBoolean("sources:info.enhanced");
                miToggleEnhanced_.setEnabled(isDatasets);
                miToggleEnhanced_.setSelected(isOn);
            }
        } else {
            // For any other frame every item is disabled. JMenu.getItem returns null for
            // separators, which the null check skips.
            final int icount = getItemCount();
            for(int i = 0; i < icount; i++) {
                final JMenuItem jmi = getItem(i);
                if(jmi != null)
                	getItem(i).setEnabled(false);
            }
        }
    }
    
    /**
     * Sets the class on the datasets panel before bringing that panel forward. The cast assumes
     * the DATASETS subpanel is a PanDnVPanel, the same type refreshPrivate() treats as the
     * datasets view; any other type would throw ClassCastException.
     */
    private final void setVisibleVarClass(NcVarClass vclass) {
        if (pframe_ instanceof PanSourcesFrame) {
            final PanSourcesFrame sframe = (PanSourcesFrame) pframe_;
            final PanDnVPanel dp = (PanDnVPanel) sframe.getSubpanel(PanSourcesFrame.Subpanel.DATASETS);
            dp.setVisibleVarClass(vclass);
            sframe.showSubpanel(PanSourcesFrame.Subpanel.DATASETS);
        }
    }

}
