package gov.nasa.giss.panoply.about;

import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.ui.PanFrame;
import gov.nasa.giss.panoply.util.PanConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About window: one shared frame that shows the program's name, its version and the Java
 * runtime it runs on.
 */
public final class PanAboutFrame extends PanFrame
{
    private static class Singleton {
        private static final PanAboutFrame INSTANCE = new PanAboutFrame();
    }

    public static PanAboutFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    private JLabel nameLabel_;
    private JLabel versionLabel_;

    private PanAboutFrame()
    {
        super("About");
        setName(getTitle());
        setResizable(false);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setPanMenuBar(new PanMenuBar(this));
        createLayout();
        pack();
        placeOnScreen();
    }

    /** The program's name: the software credit without its version. */
    public static String getProgramName()
    {
        String software = PanConstants.SOFTWARE;
        if (software.endsWith(PanConstants.VERSION)) {
            software = software.substring(0, software.length() - PanConstants.VERSION.length());
        }
        return software.trim();
    }

    private void createLayout()
    {
        nameLabel_ = new JLabel(getProgramName());
        nameLabel_.setName("about-name");
        nameLabel_.setFont(nameLabel_.getFont().deriveFont(Font.BOLD, 18f));

        versionLabel_ = new JLabel("Version " + PanConstants.VERSION);
        versionLabel_.setName("about-version");

        JLabel javaLabel = new JLabel("Java " + System.getProperty("java.version") + " ("
            + System.getProperty("java.vendor") + ")");
        javaLabel.setFont(javaLabel.getFont().deriveFont(Font.PLAIN, 11f));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBorder(BorderFactory.createEmptyBorder(24, 36, 24, 36));
        for (JLabel label : new JLabel[] { nameLabel_, versionLabel_, javaLabel }) {
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            box.add(label);
            box.add(Box.createVerticalStrut(8));
        }

        JPanel content = new JPanel(new BorderLayout());
        content.add(box, BorderLayout.CENTER);
        content.add(getStatusBar(), BorderLayout.SOUTH);
        getContentPane().add(content);
    }
}
