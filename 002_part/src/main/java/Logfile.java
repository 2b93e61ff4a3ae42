import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logfile {
	private File file;
	
	public Logfile(File file) {
		this.file = file;
	}
	
	// Append the message to the log file, and show it in the log window if there is one
	public void log(String message, LogWindow logWindow) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file, true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
			writer.close();
		} catch (IOException exception) {
			if (logWindow != null) {
				logWindow.log("Could not write to " + file.getAbsolutePath(), true);
			}
		}
		if (logWindow != null) {
			logWindow.log(message, false);
		}
	}
}
