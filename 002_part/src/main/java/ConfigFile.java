import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ConfigFile {
	private String fileName;
	private List<String> lines;
	private int position;
	
	private static final String COMMENT = "#";
	
	// Read the lines of the settings file, if it exists
	public ConfigFile(String fileName) {
		this.fileName = fileName;
		this.lines = new ArrayList<String>();
		this.position = 0;
		File file = new File(fileName);
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
				reader.close();
			} catch (IOException exception) {
				lines.clear();
			}
		}
	}
	
	public int nrLines() {
		return lines.size();
	}
	
	// Start an empty file to write to
	public void newFile() {
		lines = new ArrayList<String>();
		position = 0;
	}
	
	public void rewind() {
		position = 0;
	}
	
	/**
	 * Read the value of the next setting if it has the label, otherwise return the default.
	 * Empty lines and comments are skipped: a commented out setting takes its default.
	 */
	public String readToken(String label, String defaultValue) {
		while ((position < lines.size()) && ((lines.get(position).trim().length() == 0) || lines.get(position).trim().startsWith(COMMENT))) {
			position++;
		}
		if ((position < lines.size()) && lines.get(position).trim().startsWith(label)) {
			return lines.get(position++).trim().substring(label.length()).trim();
		}
		return defaultValue;
	}
	
	/**
	 * Write a setting; a value equal to its default is written commented out, so that it reads back as the default.
	 * A setting without a default is always written.
	 */
	public void writeToken(String label, String value, String defaultValue) {
		String line = (value.length() > 0) ? label + " " + value : label;
		if ((defaultValue != null) && (value.compareTo(defaultValue) == 0)) {
			line = COMMENT + " " + line;
		}
		lines.add(line);
	}
	
	public void writeln() {
		lines.add("");
	}
	
	// Write all lines to the settings file
	public void store() {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(fileName));
			for (String line : lines) {
				writer.println(line);
			}
			writer.close();
		} catch (IOException exception) {
			System.err.println("Could not write " + fileName + ": " + exception.getMessage());
		}
	}
}
