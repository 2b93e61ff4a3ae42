/*
 * Exports the plot in a frame as an animation. It steps one or two arrays through chosen
 * dimensions, paints each step into one reused off-screen image, and writes the frames either as
 * MP4 through JCodec's AWTSequenceEncoder or as numbered PNG, JPEG or TIFF stills. beginTask moves
 * an existing MP4 aside as a backup and calls writeAnimation. On success it deletes the backup; on
 * failure it removes the partial video and restores the backup, then puts back the original
 * subtitle. writeAnimation saves each array's current slice so cleanup can restore it, and
 * writeVideo or writeStills call writeFrame once per step. finishTask clears the frame's
 * animation-in-progress flag.
 */
package gov.nasa.giss.panoply.action.task;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.data.nc.NcDimension;
import gov.nasa.giss.img.ImageUtils;
import gov.nasa.giss.panoply.data.PanData;
import gov.nasa.giss.panoply.plot.PanPlot;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.plotui.PanPlotHolder;
import gov.nasa.giss.panoply.util.PanAnimationFormat;
import gov.nasa.giss.panoply.util.PanAnimationOption;
import gov.nasa.giss.panoply.util.PanConstants;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.task.Task;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanExportAnimationTask extends Task
{
    private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Zero-pads frame numbers to five digits, so 7 becomes "00007".
     */
    private final static PrintfFormat PFORMAT_5D = new PrintfFormat("%05d");

    private final PanPlotFrame pframe_;
    private final File file_;
    /**
     * Must hold the format, the subtitle flags, the frame rate or quality, and the start, stop and
     * stride values read by the methods below.
     */
    private final Hashtable<PanAnimationOption, Object> options_;
    /**
     * Index i is the dimension animated for array i; a null entry leaves that array fixed.
     */
    private final NcDimension[] dimensions_;
    private final PanAnimationFormat format_;

    private PanPlotMeta pmeta_;
    private PanData pdata_;
    /**
     * Index of the animated dimension within each array, or -9999 when that array is not animated;
     * cleanup tests for that value.
     */
    private int[] sliceDims_;
    /**
     * Slice index each array showed before the export, restored by cleanup.
     */
    private int[] sliceIndices_;
    /**
     * Length of each animated dimension, or -1 so that writeFrame never advances an array that is
     * not animated.
     */
    private int[] dimlengths_;
    private final boolean showSubtitle_;
    private final boolean subBounds_;

    private File oldFile_;

    private BufferedImage bimage_;

    public PanExportAnimationTask(File file, PanPlotFrame pframe, NcDimension[] dimensions,
        Hashtable<PanAnimationOption,Object> options)
    {
        super("Creating plot animation");

        file_ = file;
        pframe_ = pframe;
        dimensions_ = dimensions;
        options_ = options;

        format_ = (PanAnimationFormat) options.get(PanAnimationOption.FORMAT);
        // Both subtitle options must be Boolean values; a missing one makes the unboxing throw a
        // NullPointerException here.
        showSubtitle_ = (Boolean) options.get(PanAnimationOption.SUBTITLE_STEP);
        subBounds_ = (Boolean) options.get(PanAnimationOption.SUBTITLE_BOUNDS);
    }

    @Override
    protected Object beginTask()
    {
        if(isCancelled()) return null;
        // If the frame is already hidden, the task cancels itself instead of painting into a
        // closed window.
        if(!pframe_.isVisible())
        {
            LOGGER.debug("Frame no longer visible; canceling animation.");
            cancel(true);
            return null;
        }

        // Saved so that the per-frame subtitles written by writeFrame can be undone afterwards.
        String oldSubtitle = pframe_.getMeta().getString("subtitle.text");

        boolean successful = false;

        try
        {
            // Only MP4 writes to file_ itself, so only then is an existing file renamed, for
            // example "anim.mp4" to "anim.mp4_old"; if the rename fails, the task stops before
            // writing anything.
            if(format_ == PanAnimationFormat.MP4 && file_.exists())
            {
                oldFile_ = new File(file_.getParent(), file_.getName() + "_old");
                if(!file_.renameTo(oldFile_))
                {
                    oldFile_ = null;
                    GuiUtils.showSlowMessage(pframe_, "Animation Error", "Could not save animation to a file.");
                    return null;
                }
            }
        }
        catch(Exception exc)
        {
            if(LOGGER.isTraceEnabled()) exc.printStackTrace();
            GuiUtils.showSlowMessage(pframe_, "Animation Error", "Could not save animation to a file. " + exc.toString());
        }

        try
        {
            successful = writeAnimation();
        }
        catch(NullPointerException exc)
        {
            if(LOGGER.isTraceEnabled()) exc.printStackTrace();
            GuiUtils.showSlowMessage(pframe_, "Animation Error", "Animation terminated by plot window closing.");
        }
        catch(Exception exc)
        {
            if(LOGGER.isTraceEnabled()) exc.printStackTrace();
            GuiUtils.showSlowMessage(pframe_, "Animation Error", "Could not save animation to a file. " + exc.toString());
        }

        // Only MP4 output is removed on failure; stills written before the failure remain on disk.
        if(successful)
        {
            if(oldFile_ != null && oldFile_.exists()) oldFile_.delete();
        }
        else
        {
            if(format_ == PanAnimationFormat.MP4 && file_.exists()) file_.delete();
            if(oldFile_ != null && oldFile_.exists()) oldFile_.renameTo(file_);
        }
        // Runs after every attempt to write, whether or not it succeeded.
        pframe_.getMeta().setString("subtitle.text", oldSubtitle);

        return null;
    }

    @Override
    protected void finishTask()
    {
        // Clears the in-progress flag and repaints so the frame shows its normal state again.
        pframe_.setAnimationInProgress(false);
        pframe_.repaint();
    }


    private boolean writeAnimation() throws InterruptedException, IOException
    {
        if(isCancelled()) return false;

        // A null format is thrown as an exception, which beginTask catches and reports.
        if(format_ == null) throw new RuntimeException("Null format");

        pdata_ = pframe_.getData();
        pmeta_ = pframe_.getPlot().getMeta();

        Dimension psize = (Dimension) pmeta_.getLayout().getParam("size.pixels");

        int frameCount = 1;
        sliceDims_ = new int[]{ -9999, -9999 };
        sliceIndices_ = new int[]{ -9999, -9999 };
        dimlengths_ = new int[]{ -1, -1 };

        // For each animated array, this records the dimension's position in that array, the slice
        // it currently shows, and the dimension's length.
        for(int i=0; i<2; i++)
        {
            if(dimensions_[i] != null)
            {
                NcArray array = pframe_.getData().getArrays()[i];
                sliceDims_[i] = array.getDimensionId(dimensions_[i]);
                sliceIndices_[i] = pdata_.getSlice(i, sliceDims_[i]);
                dimlengths_[i] = dimensions_[i].getLength();

                frameCount = Math.max(frameCount, dimlengths_[i]);
            }
        }

        // One RGB image of the plot's pixel size is reused for every frame, so each frame must be
        // encoded or saved before the next one is painted.
        bimage_ = new BufferedImage(psize.width, psize.height, BufferedImage.TYPE_INT_RGB);

        boolean success = true;
        try
        {
            switch(format_)
            {
                case MP4:
                    success = writeVideo();
                    break;

                case PNG:
                case JPEG:
                case TIFF:
                    success = writeStills();
                    break;

                default:
                    throw new RuntimeException("Unknown animation format.");
            }
        }
        finally
        {
            // Runs even when writing throws, so the original slices are put back; cleanup may
            // already have run in writeVideo or writeStills, and running it again only re-applies
            // the same saved indices.
            cleanup(); // does not close any resources.
        }

        return success;

    }

    private boolean writeVideo() throws IOException
    {
        int frameRate = (Integer) options_.get(PanAnimationOption.FRAME_RATE);
        int startIndex = (Integer) options_.get(PanAnimationOption.START_INDEX);
        int stopIndex = (Integer) options_.get(PanAnimationOption.STOP_INDEX);
        int stride = (Integer) options_.get(PanAnimationOption.STRIDE);

        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file_, frameRate);

        // START_INDEX and STOP_INDEX are 1-based and inclusive, and stride must be at least 1:
        // start 1, stop 10 and stride 3 give i = 0, 3, 6, 9, which are frames 1, 4, 7 and 10.
        for(int i=startIndex-1; i<stopIndex; i+=stride)
        {
            // finish() is called on every exit path so the encoder completes the output it has
            // written so far.
            if(isCancelled()) { encoder.finish(); cleanup(); return false; }
            if(writeFrame(bimage_, i))
            {
                try
                {
                    encoder.encodeImage(bimage_);
                }
                catch(Exception exc)
                {
                    // If the task was already cancelled, for example by a closed window, the
                    // failure is not logged again.
                    if(!isCancelled())
                    {
                        LOGGER.error("Failed to encode image frame due to exception. Canceling.");
                        if(LOGGER.isTraceEnabled()) exc.printStackTrace();
                        cancel(true);
                    }
                    cleanup();
                    encoder.finish();
                    return false;
                }
            }
            else
            {
                // writeFrame has already cancelled the task when the window closed, so only other
                // failures are logged here.
                if(!isCancelled())
                {
                    LOGGER.error("Failed to generate video frame. Canceling.");
                    cancel(true);
                    cleanup();
                }
                encoder.finish();
                return false;
            }
        }

        encoder.finish();

        return true;
    }

    private boolean writeStills() throws IOException
    {
        String fname = file_.getName();
        int lastDot = fname.lastIndexOf('.');
        // The file name must contain a dot; without one, lastIndexOf returns -1 and substring
        // throws.
        String froot = fname.substring(0,lastDot);
        String fext = fname.substring(lastDot);

        int quality = (Integer) options_.get(PanAnimationOption.QUALITY);
        // Quality is a percentage turned into a fraction for JPEG: 80 gives 0.8, and any value of
        // 95 or more gives 1.0.
        float qualityF = (quality < 95) ? 0.01f*quality : 1f;

        int startIndex = (Integer) options_.get(PanAnimationOption.START_INDEX);
        int stopIndex = (Integer) options_.get(PanAnimationOption.STOP_INDEX);
        int stride = (Integer) options_.get(PanAnimationOption.STRIDE);

        for(int i=startIndex-1; i<stopIndex; i+=stride)
        {
            if(isCancelled()) { cleanup(); return false; }

            if(!writeFrame(bimage_, i))
            {
                LOGGER.warn("Failed to write still frame. Canceling.");
                cancel(true);
                cleanup();
                return false;
            }

            if(format_ == PanAnimationFormat.PNG || format_ == PanAnimationFormat.JPEG || format_ == PanAnimationFormat.TIFF)
            {
                // Each still is named after the 1-based frame number, so "plot.png" at i=4 becomes
                // "plot_00005.png" in the same folder.
                fname = froot + "_" + PFORMAT_5D.sprintf(Integer.valueOf(i+1)) + fext;
                File f = new File(file_.getParent(), fname);

                if(format_ == PanAnimationFormat.PNG)
                {
                    ImageUtils.saveAsPng(f,bimage_);
                }
                else if(format_ == PanAnimationFormat.JPEG)
                {
                    ImageUtils.saveAsJpeg(f, bimage_, qualityF);
                }
                else if(format_ == PanAnimationFormat.TIFF)
                {
                    ImageUtils.saveAsTiff(f, bimage_, PanConstants.SOFTWARE);
                }
            }
        }

        return true;
    }

    private boolean writeFrame(BufferedImage bimage, int findex)
    {
        if(!pframe_.isVisible())
        {
            LOGGER.debug("Plot window closed; canceling animation.");
            cancel(true);
            return false;
        }

        String dim0Text = null;
        String dim1Text = null;

        // findex is 0-based. Once it reaches an array's dimension length, that array is no longer
        // advanced and keeps the slice set last; an array with dimension lengths of -1 is never
        // advanced.
        if(dimlengths_[0] > findex)
        {
            pdata_.setSlice(0, sliceDims_[0], findex);
            // Uses the dimension's bounds text when the option asks for it and the dimension has
            // bounds; otherwise it uses the value text.
            boolean fromBounds = subBounds_ && dimensions_[0].hasBounds();
            String fval = dimensions_[0].formattedValueAt(findex);
            String fbds = dimensions_[0].formattedBoundsAt(findex);

            dim0Text = dimensions_[0].getLongName() + ": " + (fromBounds ? fbds : fval);
        }
        if(dimlengths_[1] > findex)
        {
            pdata_.setSlice(1, sliceDims_[1], findex);
            boolean fromBounds = subBounds_ && dimensions_[1].hasBounds();
            String fval = dimensions_[1].formattedValueAt(findex);
            String fbds = dimensions_[1].formattedBoundsAt(findex);

            dim1Text = dimensions_[1].getLongName() + ": " + (fromBounds ? fbds : fval);
        }
        if(showSubtitle_)
        {
            // With both arrays animated, the two labels are joined, such as "time: 1990 : level:
            // 500"; with neither, the subtitle is cleared.
            if(dim0Text != null && dim1Text != null)
            {
                pmeta_.setString("subtitle.text", dim0Text + " : " + dim1Text);
            }
            else if(dim0Text != null)
            {
                pmeta_.setString("subtitle.text", dim0Text);
            }
            else if(dim1Text != null)
            {
                pmeta_.setString("subtitle.text", dim1Text);
            }
            else
            {
                pmeta_.setString("subtitle.text", "");
            }
        }

        PanPlot plot = pframe_.getPlot();
        if(plot == null)
        {
            // A missing plot fails the frame, and the warning is skipped when cancellation already
            // explains it.
            if(!isCancelled()) LOGGER.warn("Frame's plot is null. Skipping frame write.");
            return false;
        }

        plot.paint(bimage);

        PanPlotHolder pph = pframe_.getPlotHolder();
        // The frame is painted into the export image on this thread, while the visible plot holder
        // is repainted later on the event thread.
        if(pph != null) EventQueue.invokeLater(() -> pph.repaint());

        return true;
    }

    private final void cleanup()
    {
        // -9999 marks an array that was not animated, so its slice is left alone.
        if(sliceDims_[0] > -9999)
        {
            pdata_.setSlice(0, sliceDims_[0], sliceIndices_[0]);
        }
        if(sliceDims_[1] > -9999)
        {
            pdata_.setSlice(1, sliceDims_[1], sliceIndices_[1]);
        }

        PanPlot plot = pframe_.getPlot();
        if(plot == null)
        {
            if(!isCancelled()) LOGGER.warn("Frame says plot is null. Terminating clean-up.");
            return;
        }

        // repaint with the restored slices
        plot.paint(bimage_);

        EventQueue.invokeLater( () ->
        {
            if(pframe_ == null) return;
            pframe_.getPlotHolder().repaint();
        });
    }

}
