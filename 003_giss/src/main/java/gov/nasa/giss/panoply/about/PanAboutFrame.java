/*
 * Builds the About window once and hands out that one frame: getSharedInstance triggers
 * construction, and the constructor lays out three centered labels in a vertical box, then sizes
 * the frame and places it.
 */
package gov.nasa.giss.panoply.about;

import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanConstants;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About window: one shared frame that shows the program's name, its version and the Java
 * runtime it runs on.
 */
public final class PanAboutFrame extends PanFrame
{
    /**
     * Java loads this holder, and so creates INSTANCE, only on the first getSharedInstance call,
     * and class initialization makes that creation happen once.
     */
    private static class Singleton {
        private static final PanAboutFrame INSTANCE = new PanAboutFrame();
    }

    public static PanAboutFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    private PanAboutFrame()
    {
        super("About");
        initSharedWindow();
        setResizable(false);
        createLayout();
        // pack sizes the frame to the laid-out labels, so it has to follow createLayout; with
        // resizing turned off that size is kept.
        pack();
        placeOnScreen();
    }

    private void createLayout()
    {
        JLabel nameLabel = new JLabel(PanConstants.NAME);
        nameLabel.setName("about-name");
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 18f));

        JLabel versionLabel = new JLabel("Version " + PanConstants.VERSION);
        versionLabel.setName("about-version");

        JLabel javaLabel = new JLabel("Java " + System.getProperty("java.version") + " ("
            + System.getProperty("java.vendor") + ")");
        javaLabel.setFont(javaLabel.getFont().deriveFont(Font.PLAIN, 11f));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        // Empty margins are 24 pixels above and below and 36 at the sides; the strut added after
        // the last label adds 8 more, so the bottom gap is 32.
        box.setBorder(BorderFactory.createEmptyBorder(24, 36, 24, 36));
        for (JLabel label : new JLabel[] { nameLabel, versionLabel, javaLabel }) {
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            box.add(label);
            box.add(Box.createVerticalStrut(8));
        }
        setContent(null, box);
    }
}
