package gov.nasa.giss.panoply.overlay;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayFilenameFilter;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.PlatformUtils;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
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
public final class PanOverlayFrame extends PanFrame implements ResourceListDataListener
{
    private static class Singleton {
        private static final PanOverlayFrame INSTANCE = new PanOverlayFrame();
    }

    public static PanOverlayFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    private final OverlayResourceList reslist_;
    private final ListModel model_ = new ListModel();
    private JList<String> list_;
    private PanOverlayPanel mapPanel_;
    private JComboBox<String> projCombo_;

    private PanOverlayFrame()
    {
        super("Overlays");
        setName(getTitle());
        if (PlatformUtils.isWindows()) {
            setTitle("Panoply: " + getTitle());
        }
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        reslist_ = PanUtils.getOverlayResourceList();
        setPanMenuBar(new PanMenuBar(this));
        createLayout();
        reslist_.addListDataListener(this);
        if (reslist_.getSize() > 0) {
            list_.setSelectedIndex(0);
        }
        pack();
        placeOnScreen();
    }

    private void createLayout()
    {
        list_ = new JList<String>(model_);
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

        JPanel content = new JPanel(new BorderLayout());
        content.add(sp, BorderLayout.WEST);
        content.add(mapBox, BorderLayout.CENTER);
        content.add(getStatusBar(), BorderLayout.SOUTH);
        getContentPane().add(content);
    }

    /** Returns the chosen overlay, or null if none is chosen or it could not be read. */
    public MapOverlay getSelectedOverlay()
    {
        int i = list_.getSelectedIndex();
        if (i < 0) { return null; }
        Object obj = reslist_.getBackingObject(i);
        return (obj instanceof MapOverlay ? (MapOverlay)obj : null);
    }

    public PanOverlayPanel getOverlayPanel()
    {
        return mapPanel_;
    }

    /**
     * Adds the overlay files put in the user's overlays folder since the list was made (as
     * session entries), then refreshes the menus.
     */
    @Override
    public void refresh()
    {
        super.refresh();
        if (reslist_ == null) { return; }

        File dir = new File(new File(System.getProperty("user.home"), ".giss"), reslist_.getAppSupportDirectoryName());
        File[] files = dir.listFiles(new OverlayFilenameFilter());
        if (files == null) { return; }
        Arrays.sort(files);
        ArrayList<File> added = new ArrayList<File>();
        for (File f : files) {
            boolean listed = false;
            for (int i = 0; i < reslist_.getSize() && !listed; i++) {
                listed = reslist_.getName(i).equals(f.getName());
            }
            if (!listed) { added.add(f); }
        }
        if (!added.isEmpty()) {
            reslist_.addAlphabetic(this, added);
        }
    }

    @Override // ResourceListDataListener
    public void intervalAdded(ResourceListDataEvent e)
    {
        model_.fireAdded(e.getIndex0(), e.getIndex1());
    }

    @Override // ResourceListDataListener
    public void intervalRemoved(ResourceListDataEvent e)
    {
        model_.fireRemoved(e.getIndex0(), e.getIndex1());
    }

    @Override // ResourceListDataListener
    public void contentsChanged(ResourceListDataEvent e) { }


    /** The list's model: the names of the resource list's entries. */
    private class ListModel extends AbstractListModel<String>
    {
        @Override
        public int getSize() { return reslist_.getSize(); }

        @Override
        public String getElementAt(int i) { return reslist_.getName(i); }

        void fireAdded(int i0, int i1) { fireIntervalAdded(this, i0, i1); }

        void fireRemoved(int i0, int i1) { fireIntervalRemoved(this, i0, i1); }
    }
}
