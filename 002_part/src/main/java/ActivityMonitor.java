import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ActivityMonitor {
	private JProgressBar progressBar;
	private JTextField activityText;
	private int done;
	
	public ActivityMonitor(JProgressBar progressBar, JTextField activityText) {
		this.progressBar = progressBar;
		this.activityText = activityText;
	}
	
	// Show the job without knowing how much work it is
	public void startJob(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				activityText.setText(text);
				progressBar.setIndeterminate(true);
			}
		});
	}
	
	// Show the job and its progress over count steps
	public void startJob(final String text, final int count) {
		done = 0;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				activityText.setText(text);
				progressBar.setIndeterminate(false);
				progressBar.setMaximum(count);
				progressBar.setValue(0);
			}
		});
	}
	
	// One step of the job is done
	public void work() {
		final int value = ++done;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
			}
		});
	}
	
	public void endJob() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				activityText.setText("");
				progressBar.setIndeterminate(false);
				progressBar.setValue(0);
			}
		});
	}
}
