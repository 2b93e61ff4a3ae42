/*
 * Builds one shared window that lists the application's color tables and shows details of the
 * chosen one. The JList reads names through a ResourceListModel over the shared
 * ColorTableResourceList, and a row renderer draws a small sample of each table beside its name.
 * Selecting a row calls showSelected, which fills the labels, the large sample and the favorite
 * check box. Ticking the box writes to PanColorTablePrefs. The frame also listens to those prefs,
 * so any favorite change repaints the list and refreshes the details. The refreshing_ flag stops
 * the box from writing back a value that showSelected has just set on it.
 */
package gov.nasa.giss.panoply.colortable;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.ColorTableResourceList;
import gov.nasa.giss.panoply.prefs.PanColorTablePrefs;
import gov.nasa.giss.panoply.prefs.PanFavoritesEvent;
import gov.nasa.giss.panoply.prefs.PanFavoritesListener;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.ResourceListModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The Color Tables window: one shared frame listing every color table of the application's list
 * (those built in, those in the user's colorbars folder and those added in the session), each
 * with a small sample, favorites in bold with a star. The chosen table is shown large with its
 * color count, range limits and source, and a check box marks it as a favorite in
 * PanColorTablePrefs.
 */
public final class PanColorTableFrame extends PanFrame implements PanFavoritesListener
{
    /**
     * Holder class: the instance is built on the first call to getSharedInstance, and class
     * initialization ensures it is built only once.
     */
    private static class Singleton {
        private static final PanColorTableFrame INSTANCE = new PanColorTableFrame();
    }

    public static PanColorTableFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Added only to the text a row displays, so model names and favorite lookups use the bare
     * name.
     */
    private static final String STAR = "\u2605 ";

    private final ColorTableResourceList reslist_;
    private JList<String> list_;
    private SampleView sample_;
    private JLabel nameLabel_;
    private JLabel countLabel_;
    private JLabel rangeLabel_;
    private JLabel sourceLabel_;
    private JCheckBox faveCB_;
    /**
     * True while showSelected sets the check box, so the item listener ignores that change instead
     * of storing it as a user choice.
     */
    private boolean refreshing_ = false;

    private PanColorTableFrame()
    {
        super("Color Tables");
        initSharedWindow();
        // Must be set before createLayout, which wraps this list in the JList's model.
        reslist_ = PanUtils.getColorTableResourceList();
        createLayout();
        PanColorTablePrefs.getSharedInstance().addFavoritesListener(this);
        // Selecting fires the list's selection listener, so the details are filled before pack
        // sizes the window.
        selectDefault();
        pack();
        placeOnScreen();
    }

    private void createLayout()
    {
        list_ = new JList<String>(new ResourceListModel(reslist_));
        list_.setName("colortable-list");
        list_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list_.setCellRenderer(new Renderer());
        list_.addListSelectionListener(e -> {
            // Only the final event of a selection change is acted on, so dragging across rows
            // refreshes the details once.
            if (!e.getValueIsAdjusting()) { showSelected(); }
        });
        JScrollPane sp = new JScrollPane(list_);
        sp.setPreferredSize(new Dimension(240, 360));

        sample_ = new SampleView();
        nameLabel_ = new JLabel(" ");
        nameLabel_.setFont(nameLabel_.getFont().deriveFont(Font.BOLD, 14f));
        countLabel_ = new JLabel(" ");
        rangeLabel_ = new JLabel(" ");
        sourceLabel_ = new JLabel(" ");
        faveCB_ = new JCheckBox("Favorite (offered first in plot controls)");
        faveCB_.setName("colortable-favorite");
        faveCB_.addItemListener(e -> {
            // A change made by showSelected, or one with no row selected, is not stored; otherwise
            // the prefs then call statusChanged back on this frame.
            if (refreshing_) return;
            int i = list_.getSelectedIndex();
            if (i < 0) return;
            PanColorTablePrefs.getSharedInstance().setFavorite(reslist_.getName(i), faveCB_.isSelected());
        });

        JPanel detail = new JPanel();
        detail.setLayout(new BoxLayout(detail, BoxLayout.Y_AXIS));
        detail.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 8));
        // BoxLayout on the Y axis aligns by alignmentX, so every part is set to the left and
        // followed by a 6-pixel gap; the final glue takes spare height and keeps the parts at the
        // top.
        for (JComponent c : new JComponent[] { nameLabel_, sample_, countLabel_, rangeLabel_, sourceLabel_, faveCB_ }) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            detail.add(c);
            detail.add(Box.createVerticalStrut(6));
        }
        detail.add(Box.createVerticalGlue());
        setContent(sp, detail);
    }

    /** Selects the default color table of new plots, or else the first table. */
    private void selectDefault()
    {
        String name = PanPreferences.getSharedInstance().getString("plot:lonlat.colortable");
        int index = 0;
        // Names are compared ignoring case. If the preference names no table in the list, index
        // stays 0 and the first table is chosen.
        for (int i = 0; i < reslist_.getSize(); i++) {
            if (reslist_.getName(i).equalsIgnoreCase(name)) { index = i; break; }
        }
        // An empty list gets no selection, and the details stay blank.
        if (reslist_.getSize() > 0) {
            list_.setSelectedIndex(index);
        }
    }

    /** Returns the chosen color table, or null if none is chosen or it could not be read. */
    public AbstractColorTable getSelectedColorTable()
    {
        int i = list_.getSelectedIndex();
        if (i < 0) { return null; }
        Object obj = reslist_.getBackingObject(i);
        // Any other backing object, null included, gives null, which showSelected reports as
        // "Could not be read".
        return (obj instanceof AbstractColorTable ? (AbstractColorTable)obj : null);
    }

    private void showSelected()
    {
        // The index is needed apart from the table, because an unreadable table still has a name
        // and a source to show.
        int i = list_.getSelectedIndex();
        AbstractColorTable ct = getSelectedColorTable();
        refreshing_ = true;
        if (i < 0) {
            nameLabel_.setText(" ");
            countLabel_.setText(" ");
            rangeLabel_.setText(" ");
            sourceLabel_.setText(" ");
            faveCB_.setSelected(false);
            faveCB_.setEnabled(false);
        } else {
            String name = reslist_.getName(i);
            nameLabel_.setText(name);
            if (ct == null) {
                countLabel_.setText("Could not be read");
                rangeLabel_.setText(" ");
            } else {
                countLabel_.setText("Colors: " + ct.getColorCount());
                rangeLabel_.setText(ct.hasRangeLimits()
                    ? "Range: " + ct.getRangeMinimum() + " to " + ct.getRangeMaximum()
                    : "Range: none (fits any scale)");
            }
            // Both INCODE and JAR count as built-in, and USERLIB as the library folder; any other
            // location type counts as added this session.
            switch (reslist_.getLocType(i)) {
                case INCODE:
                case JAR:
                    sourceLabel_.setText("Source: built-in");
                    break;
                case USERLIB:
                    sourceLabel_.setText("Source: library folder");
                    break;
                default:
                    sourceLabel_.setText("Source: this session");
            }
            // The box stays enabled for an unreadable table, so its name can still be marked as a
            // favorite.
            faveCB_.setEnabled(true);
            faveCB_.setSelected(PanColorTablePrefs.getSharedInstance().isFavorite(name));
        }
        refreshing_ = false;
        // A null table leaves the large sample empty.
        sample_.setColorTable(ct);
    }

    /** Picks up tables newly put in the user's colorbars folder, then refreshes the menus. */
    @Override
    public void refresh()
    {
        super.refresh();
        reslist_.rescanAppSupportDirectory();
    }

    @Override // PanFavoritesListener
    public void statusChanged(PanFavoritesEvent e)
    {
        // The repaint and the detail refresh are queued on the event dispatch thread, whichever
        // thread sent the event. The repaint redraws every star and bold font, and showSelected
        // brings the check box up to date.
        SwingUtilities.invokeLater(() -> {
            list_.repaint();
            showSelected();
        });
    }


    /** Shows a list entry as a small sample and its name, favorites in bold with a star. */
    private class Renderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            String name = String.valueOf(value);
            // The favorite check uses the bare name, before the star is added to the displayed
            // text.
            boolean fave = PanColorTablePrefs.getSharedInstance().isFavorite(name);
            super.getListCellRendererComponent(list, (fave ? STAR : "") + name, index, isSelected, cellHasFocus);
            // The font is set on every call because the renderer reuses a single component for all
            // rows; without this, one row's bold would carry over to the next.
            setFont(list.getFont().deriveFont(fave ? Font.BOLD : Font.PLAIN));
            // A new icon is made for each painted row, from the backing object at that row's
            // index.
            Object obj = reslist_.getBackingObject(index);
            setIcon(new SampleIcon(obj instanceof AbstractColorTable ? (AbstractColorTable)obj : null));
            return this;
        }
    }


    private static class SampleIcon implements Icon
    {
        private final AbstractColorTable ct_;

        SampleIcon(AbstractColorTable ct) { ct_ = ct; }

        @Override
        public int getIconWidth() { return 64; }

        @Override
        public int getIconHeight() { return 12; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            if (ct_ != null) {
                // Draws the sample inside the 64 by 12 box. The gray border is drawn even when
                // there is no table, so unreadable entries show an empty frame.
                ct_.paintSample(g, x, y, getIconWidth(), getIconHeight());
            }
            g.setColor(Color.GRAY);
            // Subtracting 1 keeps the outline inside the 64 by 12 pixels, because drawRect covers
            // one pixel more than its width and height.
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }
    }


    /** The chosen table drawn large, low end at the left. */
    private static class SampleView extends JComponent
    {
        private AbstractColorTable ct_;

        SampleView()
        {
            setName("colortable-sample");
            setPreferredSize(new Dimension(320, 48));
            // Only the height is capped, so the BoxLayout column stretches the sample across its
            // width but keeps it 48 pixels tall.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        }

        void setColorTable(AbstractColorTable ct)
        {
            ct_ = ct;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            if (ct_ != null) {
                // The sample fills the component's current size, so it grows with the window.
                ct_.paintSample(g, 0, 0, getWidth(), getHeight());
            }
        }
    }
}
