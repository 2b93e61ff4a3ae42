/*
 * Holds a raster image read from a file, a URL or raw bytes, and turns it into colored masks on
 * demand. Each constructor fills source_ first, so the size getters and getMask can rely on it.
 * getMask runs the source through a MaskFilter by way of a FilteredImageSource. It then copies the
 * result into a new ARGB BufferedImage.
 */
package gov.nasa.giss.panoply.overlay;

import gov.nasa.giss.graphics.filter.MaskFilter;
import gov.nasa.giss.map.overlay.MapOverlay;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class PanMaskOverlay extends MapOverlay {

    /**
     * One toolkit shared by all instances; it turns each filtered image source into an Image.
     */
    private static Toolkit toolkit_ = Toolkit.getDefaultToolkit();

    private BufferedImage source_;

    public PanMaskOverlay(File file) throws FileNotFoundException, IOException {
        Objects.requireNonNull (file, "File cannot be null");
        // The file must exist before it is turned into a URL, so a missing file fails here rather
        // than inside ImageIO.
        if (!file.exists()) {
            throw new FileNotFoundException ("File does not exist.");
        }
        // Converting to a URL lets both location constructors share initFromLocation, and the
        // identifier becomes the URL string.
        URL url = file.toURI().toURL();
        setIdentifier (url.toString());
        initFromLocation (url);
    }

    public PanMaskOverlay(URL url) throws IOException {
        setIdentifier (url.toString());
        initFromLocation (url);
    }

    public PanMaskOverlay(byte[] bytes, String id) {
        setIdentifier (id);
        // ImageIcon decodes the bytes; the result is copied into an ARGB image with the same width
        // and height.
        source_ = image2BufferedImage (new ImageIcon (bytes).getImage());
    }

    private void initFromLocation(URL url) throws IllegalArgumentException, IOException {
        Objects.requireNonNull (url, "URL is null");
        // ImageIO.read returns null when no installed reader recognizes the data.
        source_ = ImageIO.read (url);
        // Null or zero-sized images are rejected, so later getWidth, getHeight and getMask calls
        // see a usable source.
        if (source_ == null || source_.getWidth() < 1 || source_.getHeight() < 1) {
            throw new IOException("Invalid image file");
        }
    }

    public int getWidth() {
        return source_.getWidth();
    }

    public int getHeight() {
        return source_.getHeight();
    }

    public BufferedImage getSource() {
        return source_;
    }

    public BufferedImage getMask(Color color) {
        return getMask (color, false);
    }

    /**
     * Creates a mask image by filtering the source image.
     *
     * @param color Desired mask color
     * @param inverted If true it will perform mask inversion logic
     * @return filtered image mask
     */
    public BufferedImage getMask(Color color, boolean inverted) {
        // A new mask is built on every call; nothing is cached, so each call filters the whole
        // source again.
        FilteredImageSource source = new FilteredImageSource(source_.getSource(), new MaskFilter (color, inverted));
        return image2BufferedImage (toolkit_.createImage (source));
    }

    private BufferedImage image2BufferedImage(Image image) {
        // TYPE_INT_ARGB keeps any alpha produced by the filter; the image is drawn once at the
        // origin and its graphics context is then released.
        BufferedImage result = new BufferedImage(image.getWidth (null), image.getHeight (null), BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = result.getGraphics();
        graphics.drawImage (image, 0, 0, null);
        graphics.dispose();
        return result;
    }
}
