package gov.nasa.giss.panoply.desktop;

import gov.nasa.giss.panoply.action.PanShowAboutFrameAction;
import gov.nasa.giss.panoply.action.PanShowPreferencesFrameAction;
import gov.nasa.giss.panoply.io.PanFileUtils;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanQuitHandler;

import java.awt.EventQueue;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Handlers for the macOS application menu and the Finder, installed on java.awt.Desktop by
 * PanMacApplication (which loads this class by name). Each is forwarded, on the event dispatch
 * thread, to what the menus do elsewhere: About and Preferences show their windows, files opened
 * from the Finder go to the Sources window as the Open dialog's files do, and Quit saves the
 * preferences, bookmarks and history before the application ends.
 */
public class PanJ9DesktopAdapter
implements AboutHandler, OpenFilesHandler, PreferencesHandler, QuitHandler
{
    @Override
    public void handleAbout(AboutEvent e)
    {
        EventQueue.invokeLater(() -> PanShowAboutFrameAction.getSharedInstance().actionPerformed(
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "show-about")));
    }

    @Override
    public void openFiles(OpenFilesEvent e)
    {
        EventQueue.invokeLater(() -> {
            for (File f : e.getFiles()) {
                PanFileUtils.openLocalDataset(PanSourcesFrame.getSharedInstance(), f.toURI());
            }
        });
    }

    @Override
    public void handlePreferences(PreferencesEvent e)
    {
        EventQueue.invokeLater(() -> PanShowPreferencesFrameAction.getSharedInstance().actionPerformed(
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "show-preferences")));
    }

    @Override
    public void handleQuitRequestWith(QuitEvent e, QuitResponse response)
    {
        PanQuitHandler.saveAll();
        response.performQuit();
    }
}
