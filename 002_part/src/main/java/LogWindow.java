import java.awt.Color;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class LogWindow extends JDialog {
	private Frame parent;
	private JTextPane logText;
	
	private static final int WIDTH = 400;
	
	public LogWindow(Frame parent) {
		super(parent, "Log", false);
		this.parent = parent;
		logText = new JTextPane();
		logText.setEditable(false);
		add(new JScrollPane(logText));
	}
	
	// Add the message with the time to the log, errors in red
	public void log(final String message, final boolean isError) {
		final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + "\n";
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SimpleAttributeSet attributes = new SimpleAttributeSet();
				StyleConstants.setForeground(attributes, isError ? Color.RED : Color.BLACK);
				StyledDocument document = logText.getStyledDocument();
				try {
					document.insertString(document.getLength(), line, attributes);
				} catch (BadLocationException exception) {
					// the end of the document is always a valid location
				}
				logText.setCaretPosition(document.getLength());
			}
		});
	}
	
	// Show the log window beside the main window
	public void ensureLogWindowShowing() {
		parentMoved();
		setVisible(true);
	}
	
	// Keep the log window beside the main window
	public void parentMoved() {
		setBounds(parent.getX() + parent.getWidth(), parent.getY(), WIDTH, parent.getHeight());
	}
}
