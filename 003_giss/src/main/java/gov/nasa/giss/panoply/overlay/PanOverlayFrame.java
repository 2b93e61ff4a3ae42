package gov.nasa.giss.panoply.overlay;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayFilenameFilter;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.ResourceListModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The Overlays window: one shared frame listing the map overlays of the application's list (those
 * built in, those in the user's overlays folder and those added in the session) and drawing the
 * chosen one on a map in a PanOverlayPanel, through a projection chosen below it.
 */
public final class PanOverlayFrame extends PanFrame
{
    private static class Singleton {
        private static final PanOverlayFrame INSTANCE = new PanOverlayFrame();
    }

    public static PanOverlayFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    private final OverlayResourceList reslist_;
    private JList<String> list_;
    private PanOverlayPanel mapPanel_;
    private JComboBox<String> projCombo_;

    private PanOverlayFrame()
    {
        super("Overlays");
        initSharedWindow();
        reslist_ = PanUtils.getOverlayResourceList();
        createLayout();
        if (reslist_.getSize() > 0) {
            list_.setSelectedIndex(0);
        }
        pack();
        placeOnScreen();
    }

    private void createLayout()
    {
        list_ = new JList<String>(new ResourceListModel(reslist_));
        list_.setName("overlay-list");
        list_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list_.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) { mapPanel_.setOverlay(getSelectedOverlay()); }
        });
        JScrollPane sp = new JScrollPane(list_);
        sp.setPreferredSize(new Dimension(200, 300));

        mapPanel_ = new PanOverlayPanel();
        mapPanel_.setName("overlay-map");

        projCombo_ = new JComboBox<String>(ProjectionFactory.getNames());
        projCombo_.setName("overlay-projection");
        projCombo_.setSelectedItem(mapPanel_.getProjection().getName());
        projCombo_.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) return;
            mapPanel_.setProjection((String)projCombo_.getSelectedItem());
        });
        JPanel projBox = new JPanel(new FlowLayout(FlowLayout.LEFT));
        projBox.add(new JLabel("Projection: "));
        projBox.add(projCombo_);

        JPanel mapBox = new JPanel(new BorderLayout());
        mapBox.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
        mapBox.add(mapPanel_, BorderLayout.CENTER);
        mapBox.add(projBox, BorderLayout.SOUTH);
        setContent(sp, mapBox);
    }

    /** Returns the chosen overlay, or null if none is chosen or it could not be read. */
    private MapOverlay getSelectedOverlay()
    {
        int i = list_.getSelectedIndex();
        if (i < 0) { return null; }
        Object obj = reslist_.getBackingObject(i);
        return (obj instanceof MapOverlay ? (MapOverlay)obj : null);
    }

    /**
     * Adds the overlay files put in the user's overlays folder since the list was made (as
     * session entries), then refreshes the menus.
     */
    @Override
    public void refresh()
    {
        super.refresh();
        File dir = new File(new File(System.getProperty("user.home"), ".giss"), reslist_.getAppSupportDirectoryName());
        File[] files = dir.listFiles(new OverlayFilenameFilter());
        if (files == null) { return; }
        ArrayList<File> added = new ArrayList<File>();
        for (File f : files) {
            boolean listed = false;
            for (int i = 0; i < reslist_.getSize() && !listed; i++) {
                listed = reslist_.getName(i).equals(f.getName());
            }
            if (!listed) { added.add(f); }
        }
        reslist_.addAlphabetic(this, added);
    }
}
