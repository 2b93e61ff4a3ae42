/*
 * Shows a small preview map of a map overlay drawn through a map projection. The constructor sizes
 * an offscreen image from the screen width. It then builds the projection from shared preferences
 * and applies the stored overlay and inversion flag. On each paint the image is cleared to white
 * and any mask overlay is scaled into it. The image is then handed to the projection, which paints
 * the map, any outline, the grid and the border inside the panel's insets.
 */
package gov.nasa.giss.panoply.overlay;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OutlineOverlay;
import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.Equirectangular;
import gov.nasa.giss.panoply.prefs.PanPreferences;
import gov.nasa.giss.panoply.ui.PanPrintablePanel;
import gov.nasa.giss.panoply.util.PanParameterKeys;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanOverlayPanel extends PanPrintablePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Outer 1 px gap, 1 px gray line and 2 px inner padding, which gives 4 px of insets on every
     * side.
     */
    private static final Border        SIMPLE_OUTLINE_BORDER = new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                                                               new CompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1),
                                                               BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    private static final int           DEFAULT_MAP_WIDTH     = 540;
    private static final int           DEFAULT_MAP_HEIGHT    = 270;
    private static final int           MAP_MARGIN            = 6;

    private              BufferedImage mapImage_;
    private              MapOverlay    overlay_;
    private              boolean       oInverted_;
    private              AbstractProjection projection_;
    private              Dimension     imgSize_;
    private              Dimension     mapSize_;

    public PanOverlayPanel(MapOverlay overlay) {
        this();
        setOverlay (overlay);
    }

    public PanOverlayPanel() {
        PanPreferences prefs = PanPreferences.getSharedInstance();

        Rectangle rr = GuiUtils.getActiveScreenBounds();
        int mapW = DEFAULT_MAP_WIDTH;
        int mapH = DEFAULT_MAP_HEIGHT;
        // With the defaults, 540*3/2 = 810 and 810 + 40 = 850, so a screen wider than 850 px gets
        // an 810 by 405 image instead of 540 by 270.
        if (rr != null && rr.width > mapW*3/2 + 40) {
            mapW = mapW*3/2;
            mapH = mapH*3/2;
        }

        mapImage_ = new BufferedImage(mapW, mapH, BufferedImage.TYPE_INT_ARGB);

        imgSize_ = new Dimension(mapW, mapH);
        // The map area adds MAP_MARGIN on each side: 540 by 270 becomes 552 by 282.
        mapSize_ = new Dimension (mapW + MAP_MARGIN*2, mapH + MAP_MARGIN*2);

        setOpaque (false);
        setBorder (SIMPLE_OUTLINE_BORDER);
        // Insets are read after setBorder so the size includes the 4 px border: 552 by 282 becomes
        // 560 by 290.
        Insets ins = getInsets();
        Dimension c = new Dimension(mapSize_.width + ins.left + ins.right, mapSize_.height + ins.top + ins.bottom);
        setPreferredSize (c);
        setMinimumSize (c);

        // mapSize_ must already be set, because setProjection sizes the new projection from it.
        setProjection (prefs.getString("plot:lonlat.proj.name"));
        // The stored preference value is cast directly, so it must be a MapOverlay or null.
        setOverlay ((MapOverlay) prefs.get (PanParameterKeys.P_LON_LAT_OVERLAY_NAME[0]));
        setOverlayInverted (prefs.getBoolean (PanParameterKeys.P_LON_LAT_OVERLAY_INVERT[0]));
    }

    @Override
    public void setSize(Dimension d) {
        setSize (d.width, d.height);
    }

    @Override
    public void setSize(int w, int h) {
        // setSize can run before the projection exists, so resizing it is skipped until then.
        if (projection_ != null) {
            Insets ins = getInsets();
            // The map area becomes the panel size minus the insets; imgSize_ stays fixed, so the
            // projection scales the same source image into the new area.
            mapSize_ = new Dimension(w - (ins.left + ins.right), h - (ins.top + ins.bottom));
            projection_.setSizeAndMargins (mapSize_.width, mapSize_.height, MAP_MARGIN, MAP_MARGIN);
        }
        super.setSize (w, h);
    }

    public final void setOverlay(MapOverlay overlay) {
        overlay_ = overlay;
        repaint();
    }

    public void setOverlayInverted (boolean inverted) {
        oInverted_ = inverted;
        repaint();
    }

    public AbstractProjection getProjection() {
        return projection_;
    }

    /**
     * ProjectionFactory is tried first, and any exception from it falls back to an equirectangular
     * projection of the same size and margins.
     */
    public final void setProjection (String name) {
        AbstractProjection old = projection_;

        try {
            projection_ = ProjectionFactory.create (name, mapSize_.width, mapSize_.height, MAP_MARGIN, MAP_MARGIN);
        } catch (Exception exc) {
            projection_ = new Equirectangular (mapSize_.width, mapSize_.height, MAP_MARGIN, MAP_MARGIN);
        }

        // The first projection takes its center from preferences and fixed colors with 30-degree
        // grid spacing; later ones copy the look of the one they replace.
        if (old == null) {
            PanPreferences prefs = PanPreferences.getSharedInstance();
            projection_.setCenter (prefs.getDouble("plot:lonlat.proj.lon0"), prefs.getDouble("plot:lonlat.proj.lat0"));
            projection_.setBackground (new Color(238, 238, 238));
            projection_.setBorderColor (Color.BLACK);
            projection_.setPathColor (Color.BLACK);
            projection_.setGridSpacing (30.0);
            projection_.setGridColor (Color.LIGHT_GRAY);
        } else {
            projection_.setCenter (old.getCenter());
            projection_.setBackground (old.getBackground());
            projection_.setBorderColor (old.getBorderColor());
            projection_.setZoom (old.getZoom());
            projection_.setBorderStroke (old.getBorderStroke());
            projection_.setLonGridSpacing (old.getLonGridSpacing());
            projection_.setLatGridSpacing (old.getLatGridSpacing());
            projection_.setGridColor (old.getGridColor());
            projection_.setGridStroke (old.getGridStroke());
            projection_.setGridLabeled (old.isGridLabeled());
            projection_.setPathColor (old.getPathColor());
            projection_.setPathColor (old.getPathColor());
        }

        repaint();
    }

    /**
     * The border only reserves insets; nothing of it is drawn, on screen or in print, and the
     * projection draws its own border.
     */
    @Override
    public void printBorder (Graphics g) {
    }

    @Override
    public void paintBorder (Graphics g) {
        // Intentionally blank
    }

    @Override
    public void paintComponent(Graphics g) {
        LOGGER.trace("");
        Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);
        // mapImage_ is reused on every paint and cleared to white first, so nothing from the
        // previous overlay remains.
        Graphics2D imgG2D = mapImage_.createGraphics();

        imgG2D.setColor (Color.WHITE);
        GraphicUtils.fillRect(imgG2D, 0.0, 0.0, imgSize_.width, imgSize_.height);

        // Only mask overlays draw into the image; with any other overlay the projection receives a
        // plain white image.
        if (overlay_ instanceof PanMaskOverlay) {
            Image mask = ((PanMaskOverlay) overlay_).getMask(Color.BLACK, oInverted_);
            // The whole mask is stretched onto the whole image, whatever the mask's own size.
            imgG2D.drawImage(mask, 0, 0, imgSize_.width, imgSize_.height, 0, 0, mask.getWidth (this), mask.getHeight(this), this);
        }
        imgG2D.dispose();

        projection_.setSourceImage (mapImage_);


        Insets ins = getInsets();
        // Shifting by the insets places the map's origin inside the border.
        g2d.translate (ins.left, ins.top);

        projection_.paintMap (g2d);
        // Outline overlays are drawn as paths by the projection rather than through the image.
        if (overlay_ instanceof OutlineOverlay) {
            projection_.drawOutline (g2d, (OutlineOverlay) overlay_);
        }
        projection_.drawGrid (g2d);
        projection_.drawBorder (g2d);

        // Releases the antialiased graphics created above.
        g2d.dispose();
    }
}
