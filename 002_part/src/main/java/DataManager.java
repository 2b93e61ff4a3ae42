/*
 * Starts the program on the event thread: reads the settings file named by the first argument or
 * DataManager.cfg into a GeneralConfig, lets it fill the frame and return its start button, and
 * clicks that button after the autostart delay unless the user clicked it first. Closing the
 * window stops that timer and stores the settings.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DataManager {
	private static final String CONFIG_FILE = "DataManager.cfg";
	
	// Start with the settings file given, or the default one
	public static void main(String[] args) {
		final String fileName = (args.length > 0) ? args[0] : CONFIG_FILE;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final GeneralConfig config = new GeneralConfig(new ConfigFile(fileName));
				final JFrame frame = new JFrame(config.getTitle());
				final JButton startButton = config.addToPanel(frame);
				
				// click Start after the autostart delay, unless it was clicked before
				final Timer autostart = new Timer(config.getAutostartDelay() * 1000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						startButton.doClick();
					}
				});
				// Fires once, so Start is clicked only one time.
				autostart.setRepeats(false);
				startButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						autostart.stop();
					}
				});
				
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						autostart.stop();
						config.store();
					}
				});
				frame.pack();
				frame.setVisible(true);
				// Started only after the frame is shown, so the delay counts from when the window
				// appears.
				autostart.start();
			}
		});
	}
}
