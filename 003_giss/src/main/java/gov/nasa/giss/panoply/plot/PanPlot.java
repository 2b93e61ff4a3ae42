/*
 * Abstract base for a plot whose layout, labels and background come from a plot meta object. The
 * constructor builds title, subtitle and three footnote labels, attaches them as pieces, and
 * registers for data and property events. Two flags record pending work. needsRepaint_ is set on
 * any parameter change. needsDataRedraw_ is set on resize, data change, scale changes and image
 * export. prepareToPaint sizes and places each label from the layout's named bounds, scaled by the
 * size factor, and collapses hidden ones to zero size. flush unregisters the listeners and drops
 * references when the plot is discarded.
 */
package gov.nasa.giss.panoply.plot;

import gov.nasa.giss.graphics.plot.PlotPropertyEvent;
import gov.nasa.giss.graphics.plot.PlotPropertyListener;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.data.PanDataEvent;
import gov.nasa.giss.panoply.data.PanDataListener;
import gov.nasa.giss.panoply.util.PanPlotType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PanPlot extends PanPlotPiece
implements PanDataListener, PlotPropertyListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            MethodHandles.lookup().lookupClass());

    protected static      float EDGE_TOLERANCE = 0.225f;

    /**
     * needsRepaint_ is set by every parameter change and cleared by paint(Graphics2D);
     * needsDataRedraw_ is set by resizes, data events, scale parameters and image export, and is
     * not cleared here.
     */
    protected             boolean needsRepaint_ = true;
    protected             boolean needsDataRedraw_ = true;
    protected             PanData data_;
    protected             PanPlotType ptype_;

    private PanPlotLabel titleNote_;
    private PanPlotLabel subtitleNote_;
    private PanPlotLabel leftFootnote_;
    private PanPlotLabel rightFootnote_;
    private PanPlotLabel centerFootnote_;
    
    // Grid bounds & appearance
    protected float                 gridWidth_;         // plot width
    protected float                 gridHeight_;        // plot height
    protected float                 gridLeft_;          // left edge of plot area
    protected float                 gridTop_;           // top edge of plot area
    protected float                 gridRight_;         // right edge of plot area
    protected float                 gridBottom_;        // bottom edge of plot area
    protected BasicStroke           gridStroke_;        // style of grid lines
    protected int                   gridWeight_ = 75;
    protected Color                 gridColor_ = Color.BLACK;

    // Tick marks
    protected float                 tickLengthMajor_;   // length of major tick marks
    protected float                 tickLengthMinor_;   // length of minor tick marks
    protected float                 tickLabelOffset_;   // distance from tick mark to tick label
    protected BasicStroke           tickStroke_;        // tick mark line width

    protected BasicStroke           borderStroke_;

    // Axis Labels
    protected int                   xMajorDiv_ = 1;     // number of major divisions along X axis
    protected int                   xMinorDiv_ = 1;     // number of minor divisions along X axis
    protected int                   yMajorDiv_ = 1;     // number of major divisions along Y axis
    protected int                   yMinorDiv_ = 1;     // number of minor divisions along Y axis
    protected String                xaxisLabelText_;
    protected String                yaxisLabelText_;

    protected Font                  xAxisLabelFont_;
    protected Font                  yAxisLabelFont_;
    protected Font                  xAxisTickFont_;
    protected Font                  yAxisTickFont_;

    protected float                 xAxisLabelFhgt_;
    protected float                 yAxisLabelFhgt_;
    protected float                 xAxisTickFhgt_;
    protected float                 yAxisTickFhgt_;

    private PanPlot() {
        // Private to force derived classes to supply a PlotMeta
    }

    protected PanPlot(PanPlotMeta pmeta) {
        super(pmeta);
    
        // The meta must supply data, since a listener is added to it below.
        data_ = pmeta.getData();
        ptype_ = pmeta.getType();

        setOpaque(true);

        // The title starts with the meta's title text; the other notes start empty and are filled
        // in by prepareToPaint.
        titleNote_    = new PanPlotLabel(pmeta, pmeta_.getString("title.text"));
        subtitleNote_ = new PanPlotLabel(pmeta, "");
        leftFootnote_ = new PanPlotLabel(pmeta, "", PanPlotLabel.HAlignment.LEFT);
        rightFootnote_= new PanPlotLabel(pmeta, "", PanPlotLabel.HAlignment.RIGHT);
        // The center footnote is a min/max note tied to this plot's data rather than plain text.
        centerFootnote_= new PanMinMaxNote(pmeta, data_);

        attach(titleNote_);
        attach(subtitleNote_);
        attach(leftFootnote_);
        attach(rightFootnote_);
        attach(centerFootnote_);

        data_.addDataListener(this);
        pmeta_.addPlotPropertyListener(this);

       // The private method runs instead of parameterChangedSelf, so subclass overrides are not
       // called while subclass fields are still uninitialized; "all" sets the background and both
       // flags.
       parameterChangedPrivate("all");
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Any resize means the data has to be redrawn at the new size.
        needsDataRedraw_ = true;
    }

    @Override
    public PanPlotMeta getMeta() {
        return pmeta_;
    }
    
    public Point2D.Double transformXY2GridCoords(int x, int y) {
        // Pixel coordinates map to the pixel center: (10, 20) becomes (10.5, 20.5).
        return transformXY2GridCoords(x + 0.5, y + 0.5);
    }

    abstract public Point2D.Double transformXY2GridCoords(double x, double y);

    public abstract String describePoint(int x, int y);
    
    public boolean needsRepaint() {
        // True if either a plain repaint or a full data redraw is pending.
        return needsRepaint_ || needsDataRedraw_;
    }

    @Override
    protected void prepareToPaint() {
        super.prepareToPaint();

        int sfactor = pmeta_.getInt("size.factor");
        // size.factor is a percentage: 150 gives scaling 1.5, so a title size of 12 becomes 18.
        float scaling = 0.01f * sfactor;

        boolean titlesVis = pmeta_.getBoolean("include.title");
        boolean fnotesVis = pmeta_.getBoolean("include.footnotes");

        if (titlesVis)
        {
            String ttext = pmeta_.getString("title.text");
            String stext = pmeta_.getString("subtitle.text");

            float tfh = scaling * pmeta_.getFloat("title.size");
            float sfh = scaling * pmeta_.getFloat("subtitle.size");

            // The layout rectangles are copied so the title shift below does not change the
            // layout's own bounds.
            Rectangle trect = new Rectangle((Rectangle)pmeta_.getLayout().getParam("bounds.title"));
            Rectangle srect = new Rectangle((Rectangle)pmeta_.getLayout().getParam("bounds.subtitle"));

            if (stext != null && !stext.isEmpty())
            {
                subtitleNote_.setVisible(true);
                subtitleNote_.setText(stext);
                subtitleNote_.setFontSize(sfh);
                subtitleNote_.setLocation(srect.x, srect.y);
                subtitleNote_.setSize(srect.width, srect.height);
            }
            else
            {
                //	If subtitle is empty, shift title down
                float yshift = 0.5f * sfh;
                // trect.y is an int, so the compound assignment truncates: y 20 with subtitle size
                // 7 gives 20 + 3.5 = 23.5, stored as 23.
                trect.y += yshift;

                subtitleNote_.setVisible(false);
                // Hidden labels are moved to the origin with zero size so they take up no space.
                subtitleNote_.setLocation(0,0);
                subtitleNote_.setSize(0, 0);
            }
            if (ttext != null && !ttext.isEmpty())
            {
                titleNote_.setVisible(true);
                titleNote_.setText(ttext);
                titleNote_.setFontSize(tfh);
                titleNote_.setLocation(trect.x, trect.y);
                titleNote_.setSize(trect.width, trect.height);
            }
            else
            {
                titleNote_.setVisible(false);
                titleNote_.setLocation(0,0);
                titleNote_.setSize(0, 0);
            }
        }
        else
        {
            titleNote_.setVisible(false);
            titleNote_.setLocation(0, 0);
            titleNote_.setSize(0, 0);

            subtitleNote_.setVisible(false);
            subtitleNote_.setLocation(0, 0);
            subtitleNote_.setSize(0, 0);
        }

        boolean leftFnVis   = false;
        boolean rightFnVis  = false;
        boolean centerFnVis = false;

        if (fnotesVis)
        {
            String leftFnText  = pmeta_.getString("footnote.left");
            String rightFnText = pmeta_.getString("footnote.right");

            // Footnotes over 40 characters keep the first 40 plus an ellipsis, so a 45-character
            // note becomes 41 characters.
            if (leftFnText != null && leftFnText.length() > 40)
                leftFnText = leftFnText.substring(0,40) + "\u2026";

            if (rightFnText != null && rightFnText.length() > 40)
                rightFnText = rightFnText.substring(0,40) + "\u2026";

            leftFootnote_.setText(leftFnText);
            rightFootnote_.setText(rightFnText);

            // Left and right notes show only with non-empty text; the center note depends only on
            // the scale.minmax.note flag.
            leftFnVis   = leftFnText  != null && !leftFnText.isEmpty();
            rightFnVis  = rightFnText != null && !rightFnText.isEmpty();
            centerFnVis = pmeta_.getBoolean("scale.minmax.note");

            float notesFhgt = scaling * pmeta_.getFloat("footnote.size");
            if (leftFnVis)
            {
                Rectangle rr = (Rectangle)pmeta_.getLayout().getParam("bounds.note.left");
                leftFootnote_.setBounds(rr);
                leftFootnote_.setFontSize(notesFhgt);
            }

            if (rightFnVis)
            {
                Rectangle rr = (Rectangle)pmeta_.getLayout().getParam("bounds.note.right");
                rightFootnote_.setBounds(rr);
                rightFootnote_.setFontSize(notesFhgt);
            }

            if (centerFnVis)
            {
                Rectangle rr = (Rectangle)pmeta_.getLayout().getParam("bounds.note.center");
                centerFootnote_.setBounds(rr);
                centerFootnote_.setFontSize(notesFhgt);
           }
        }

        // Visibility is applied even when footnotes are off, in which case all three flags are
        // still false and every note is hidden.
        leftFootnote_ .setVisible(leftFnVis);
        rightFootnote_.setVisible(rightFnVis);
        centerFootnote_.setVisible(centerFnVis);

        if (!leftFnVis)
        {
            leftFootnote_.setLocation(0, 0);
            leftFootnote_.setSize(0, 0);
        }
        if (!rightFnVis)
        {
            rightFootnote_.setLocation(0, 0);
            rightFootnote_.setSize(0, 0);
        }
        if (!centerFnVis)
        {
            centerFootnote_.setLocation(0, 0);
            centerFootnote_.setSize(0, 0);
        }
    }

    @Override
    public void paint(Graphics2D g2d)
    {
        // Locks the same monitor as flush, so a plot is not flushed partway through painting; only
        // needsRepaint_ is cleared here.
        synchronized (this)
        {
            super.paint(g2d);
            needsRepaint_ = false;
        }
    }

    abstract protected String getExtremaDescription();
    
    @Override
    public void paint(BufferedImage img) {
        // Force a full data redraw before painting into the image
        needsDataRedraw_ = true;
        super.paint(img);
    }

    //- Keep us informed whenever the data associated with this plot changes
    //-

    @Override
    public void dataChanged(PanDataEvent e) {
        // Any data event only marks the data for redraw; nothing is painted here.
        needsDataRedraw_ = true;
    }

    //- Keep us informed whenever a parameter of the Plot changes
    //-

    @Override
    public void plotPropertyChanged(PlotPropertyEvent e) {
        // A null event is treated like a change to every parameter.
        if (e == null) {
            parameterChanged(null);
        } else {
            parameterChanged(e.getMessage());        
        }
    }

    @Override
    protected void parameterChangedSelf(String pname) {
        super.parameterChangedSelf(pname);
        parameterChangedPrivate(pname);
     }

    private final void parameterChangedPrivate(String pname) {
        // Names are matched by substring, so a change to scale.minmax.note also contains scale.min
        // and sets needsDataRedraw_.
        boolean changeAll  = (pname == null || "all".equals(pname));
        if (changeAll || pname.contains("color.background")) {
            setBackground(pmeta_.getColor("color.background"));
        }
        if (changeAll || pname.contains("scale.min") || pname.contains("scale.max")) {
            needsDataRedraw_ = true;
        }
        if (changeAll || pname.contains("scale.autofit")) {
            needsDataRedraw_ = true;
        }

        // Every parameter change, matched or not, marks the plot for repaint.
        needsRepaint_ = true;
    }

    /**
     * Call when the plot is discarded; it unregisters both listeners, then drops the meta, the
     * data and two footnote labels.
     */
    public void flush() {
        synchronized (this) {
            if (pmeta_ != null) {
                pmeta_.removePlotPropertyListener(this);
            }
            if (data_ != null) {
                data_.removeDataListener(this);
           }

            pmeta_ = null;
            data_ = null;
            centerFootnote_ = null;
            rightFootnote_ = null;
        }
    }
}
