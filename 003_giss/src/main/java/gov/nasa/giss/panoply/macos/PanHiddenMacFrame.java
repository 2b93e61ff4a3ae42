package gov.nasa.giss.panoply.macos;

import gov.nasa.giss.panoply.menu.PanMenuBar;
import gov.nasa.giss.panoply.ui.PanFrame;

import java.awt.Dimension;

import javax.swing.WindowConstants;

/**
 * The window that holds the menu bar on macOS when no other window is open: undecorated, empty
 * and placed off screen, so that with the screen menu bar the application's menus stay usable
 * after its last visible window is closed. Built only on macOS, by PanMacApplication.
 */
public final class PanHiddenMacFrame extends PanFrame
{
    private static class Singleton {
        private static final PanHiddenMacFrame INSTANCE = new PanHiddenMacFrame();
    }

    public static PanHiddenMacFrame getSharedInstance() {
        return Singleton.INSTANCE;
    }

    private PanHiddenMacFrame()
    {
        super("");
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setPanMenuBar(new PanMenuBar(this));
        setSize(new Dimension(0, 0));
        setLocation(-10000, -10000);
    }

    /** Shows the frame (so its menu bar is the application's) without taking the focus. */
    @Override
    public void reveal()
    {
        setFocusableWindowState(false);
        setVisible(true);
    }
}
