/*
 * Holds the program's general settings and its list of Sensor objects, loads them from and saves
 * them to a ConfigFile, builds the main Swing form and runs one file-processing pass. The
 * constructor reads the config, or seeds an empty one with a sample group and item and then stores
 * it. addToPanel must run before processFiles, because it creates the ActivityMonitor and
 * LogWindow that processing uses. Its Start button creates a FileProcessor, hands it this object,
 * and hears back through the same listener. processFiles lets each sensor handle its own files,
 * then moves or copies the rest to the unmatched folder, and asks every sensor to delete old files
 * when the day of month has changed.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class GeneralConfig  {
	/**
	 * Which Value constructor each field gets decides how it parses later: copyFiles is
	 * Boolean-backed, autostartDelay is Integer-backed and the rest are String-backed.
	 */
	private Value title, sourceFolder, otherFolder, copyFiles, autostartDelay;
	/**
	 * Number of columns passed to each sensor's panel layout, read from the Columns: token with a
	 * default of 2.
	 */
	private int itemCols;
	private List<Sensor> sensors;
	private FormUtils formUtils;
	private ConfigFile configFile;
	private ActivityMonitor monitor;
	private LogWindow logWindow;
	/**
	 * Day of month at construction or at the last cleanup; processFiles compares against it to
	 * decide whether old files are deleted.
	 */
	private int dayNr;
	
	private static final String TITLE = "Title:";
	private static final String SOURCE_FOLDER = "Source folder:";
	private static final String OTHER_FILES_FOLDER = "Unmatched files folder:";
	private static final String COPY_FILES = "Copy files:";
	private static final String AUTOSTART_DELAY = "Autostart delay:";
	private static final String NR_COLUMNS = "Columns:";
	
	public GeneralConfig(ConfigFile configFile) {
		Calendar calendar = new GregorianCalendar();
		// Recording today means a processFiles run on the same day skips old-file deletion.
		dayNr = calendar.get(Calendar.DAY_OF_MONTH);
		
		this.configFile = configFile;
		title = new Value("");
		sourceFolder = new Value("");
		otherFolder = new Value("");
		copyFiles = new Value(false);
		autostartDelay = new Value(10);
		sensors = new ArrayList<Sensor>();
		formUtils = new FormUtils(this);
		// An empty config is seeded with one sample group and item and rewound so read() parses it
		// from the start. store() then rewrites it with every general token present.
		if (configFile.nrLines() > 0) {
			read();
		} else {
			configFile.newFile();
			configFile.writeToken("Group Name:", "Sample Group", null);
			configFile.writeToken("Item Name:", "Sample Item", null);
			configFile.rewind();
			read();
			store();
		}
	}
		
	/**
	 * General tokens are read before any sensor. A fresh Sensor is kept after each successful
	 * read, and the one whose read returns false is dropped. Each call appends to sensors without
	 * clearing the list.
	 */
	public void read() { 
		title.setVal(configFile.readToken(TITLE, "Data Manager"));
		sourceFolder.setVal(configFile.readToken(SOURCE_FOLDER, "C:\\source_folder"));
		otherFolder.setVal(configFile.readToken(OTHER_FILES_FOLDER, ""));
		// Only a case-insensitive "yes" enables copying: "YES" gives true, while "no" or any other
		// text gives false.
		copyFiles.setVal(configFile.readToken(COPY_FILES, "no").compareToIgnoreCase("yes") == 0);
		// autostartDelay is Integer-backed, so this string goes through Integer.parseInt and
		// non-numeric text throws NumberFormatException.
		autostartDelay.setVal(configFile.readToken(AUTOSTART_DELAY, "10"));
		// Parsed the same way, so "3" gives three item columns.
		itemCols = Integer.parseInt(configFile.readToken(NR_COLUMNS, "2"));
		
		Sensor sensor = new Sensor();
		while (sensor.read(configFile)) {
			sensors.add(sensor);
			sensor = new Sensor();
		}
	}
	
	/**
	 * Calls updateData(true) first, as the Start handler does, then writes a fixed header, the
	 * general tokens and each sensor's section, in the order read() consumes them.
	 */
	public void write() {
		formUtils.updateData(true);
		configFile.writeToken("This file will be automatically overwritten the next time you run the program!", "", ""); 
		configFile.writeToken("You can make edits to this file when the program is not running", "", ""); 
		configFile.writeToken("but it is no use to change the layout of this file or add your own comments.", "", ""); 
		configFile.writeToken("", "", null);
		configFile.writeToken("Uncomment lines to let them take effect", "", ""); 
		configFile.writeToken("", "", null);

		configFile.writeToken(TITLE, title.getStringVal(), "Data Manager");
		configFile.writeToken(SOURCE_FOLDER, sourceFolder.getStringVal(), "C:\\source_folder");
		configFile.writeToken(OTHER_FILES_FOLDER, otherFolder.getStringVal(), "");
		configFile.writeToken(COPY_FILES, (copyFiles.getBoolVal()) ? "yes" : "no", "no");
		configFile.writeToken(AUTOSTART_DELAY, autostartDelay.getStringVal(), "10");
		configFile.writeToken(NR_COLUMNS, String.valueOf(itemCols), "2");
		// Ends the general block before the sensor sections.
		configFile.writeln();

		for (Sensor sensor : sensors) {
			sensor.write(configFile);
		}
	}
	
	public String getTitle() {
		return title.getStringVal();
	}
	
	public int getAutostartDelay() {
		return autostartDelay.getIntVal();
	}
	
	// add the panel created for this config, and return the Start button of this panel
	public final JButton addToPanel(final Frame parent) {
		JPanel formPanel, generalInput, controlPanel;
		JButton actionButton, showLogWindowButton;
		JTextField activityText;
		JProgressBar progressBar;
		JTabbedPane tabs;

		formPanel = formUtils.createGridPanel(null); // the top level data panel is not enclosed by a border, it contains all other panels
		// left column
		generalInput = formUtils.createGridPanel("Input folders"); // create a panel containing the input
		// The two folder pickers stack in rows 0 and 1 of the left panel.
		int ypos = 0;
		formUtils.addBrowseFolder(generalInput, SOURCE_FOLDER, sourceFolder, 0, ypos++);
		formUtils.addBrowseFolder(generalInput, OTHER_FILES_FOLDER, otherFolder, 0, ypos++);
		formUtils.addPanel(formPanel, generalInput, 0, 0);
		// right column
		ypos = 0;
		controlPanel = formUtils.createGridPanel("Activity"); // create a panel containing the controls
		// Start and View Log sit in columns 1 and 2 of row 0, beside the activity text in column
		// 0. The ypos++ on the text box puts the progress bar alone on row 1.
		actionButton = formUtils.addActionButton(controlPanel, "Start", 1, ypos);
		showLogWindowButton = formUtils.addActionButton(controlPanel, "View Log", 2, ypos);
		activityText = formUtils.addTextBox(controlPanel, "", "", new Value(""), false, 0, ypos++);
		activityText.setMinimumSize(new Dimension(200, 20));
		activityText.setPreferredSize(new Dimension(200, 20));
		progressBar = formUtils.addProgressBar(controlPanel, 0, ypos);
		progressBar.setMinimumSize(new Dimension(200, 20));
		progressBar.setPreferredSize(new Dimension(200, 20));
		formUtils.addPanel(formPanel, controlPanel, 1, 0);
		// processFiles reports through this monitor, so it exists only after addToPanel has run.
		monitor = new ActivityMonitor(progressBar, activityText);

		logWindow = new LogWindow(parent);
		
		// One tab per sensor, titled with its name, spans both columns on row 1 below the two
		// panels.
		tabs = new JTabbedPane();
		for (Sensor sensor : sensors) { // add a panel per sensor
			JPanel sensorPanel = new JPanel();

			sensor.addToPanel(sensorPanel, formUtils, itemCols);
			tabs.addTab(sensor.getName(), sensorPanel);
		}

		formUtils.addPanelEntireRow(formPanel, tabs, 0, 1);
		
		parent.add(formPanel);

		// Inside the anonymous listener "this" means the listener, so the config is captured here
		// for the FileProcessor.
		final GeneralConfig generalConfig = this;
		actionButton.addActionListener(new ActionListener() {
			// Non-null while a run is active; it is what tells a Start click apart from an Abort
			// click.
			FileProcessor processor = null;
		    // Handles both button clicks and the completion event of the FileProcessor, which
		    // registers this same listener.
		    public void actionPerformed(ActionEvent e) {
		    	if (e.getSource() instanceof JButton) {
		    		if (processor == null) {
			    		// Input is disabled here and re-enabled on every failure path, so the form
			    		// stays locked only during a run.
			    		formUtils.enableInput(false);
			    		formUtils.updateData(true);
			    		// check folders
			    		String msg = checkFolders(parent);
			    		// Folders are checked before checkData because checkFolders may create a
			    		// missing unmatched folder, which checkData then requires to exist.
			    		if (msg.length() > 0) {
			    			messageBox(parent, "Incorrect folder specification", msg);
			    			formUtils.enableInput(true);
			    		} else { // check fields
							msg = checkData();
							if (msg.length() > 0) {
								messageBox(parent, "Incorrect input", msg);
								formUtils.enableInput(true);
							} else {
								// From now on a click on this button takes the abort branch below.
								actionButton.setText("Abort");
								logWindow.log("Started", false);
								processor = new FileProcessor(generalConfig, logWindow);
								processor.addActionListener(this);
							}
						}
		    		} else {
		    			// The button stays disabled until the processor reports back, so abort
		    			// cannot be sent twice.
		    			processor.abort();
		    			actionButton.setText("Aborting...");
		    			actionButton.setEnabled(false);
		    		}
		    	} else if (e.getSource() instanceof FileProcessor) {
		    		String msg = e.getActionCommand();
		    		// A null or empty command, or "Ready", means a normal finish; any other text
		    		// is logged and shown as an error.
		    		if ((msg != null) && (msg.length() > 0) && (msg.compareTo("Ready") != 0)) {
		    				logWindow.log("Error: " + msg, true);
			    			messageBox(parent, "Error", msg);
		    		}
					// Clearing processor puts the button back into Start mode.
					processor = null;
					logWindow.log("Stopped", false);
					actionButton.setText("Start");
	    			actionButton.setEnabled(true);
	    			formUtils.enableInput(true);
		    	}
		    }
		});	
		showLogWindowButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	logWindow.ensureLogWindowShowing();
		    }
		});
		// Only moves are handled: the log window is told whenever the parent frame moves.
		parent.addComponentListener(new ComponentListener() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				logWindow.parentMoved();
			}
			@Override
			public void componentResized(ComponentEvent e) {
			}
			@Override
			public void componentShown(ComponentEvent e) {
			}			
		});
		
		return actionButton;
	}

	/**
	 * Order matters: sensors are initialised, the unmatched list is taken, each sensor processes
	 * its own files, and only then are unmatched files transferred.
	 */
	public void processFiles() {
		// init
		for (Sensor sensor : sensors) {
			sensor.initFileProcessing();
		}
		monitor.startJob("Reading source folder");
		File source = new File(sourceFolder.getStringVal());
		// A file counts as unmatched when it is not a directory and no sensor accepts it;
		// directories are never listed.
		FilenameFilter filter = new FilenameFilter() { // define filter on getting the contents of the folder
		    public boolean accept(File dir, String name) {
		    	boolean accept = false;
		    	File file = new File (dir, name); 
		    	
		    	if (!file.isDirectory()) {
		    		accept = true;
			    	for (Sensor sensor : sensors) {
			    		if (sensor.acceptFile(file)) {
			    			accept = false;
			    			break;
			    		}
			    	}
			    }
		    	return accept;
		    }
		};
		// listFiles returns null when the source path is not a readable directory, and that case
		// is logged below instead.
		File[] unprocessedFiles = source.listFiles(filter);
		monitor.endJob();
		
		boolean copy = copyFiles.getBoolVal();
		for (Sensor sensor : sensors) {
			sensor.processFiles(copy, monitor, logWindow);
		}

		if (unprocessedFiles != null) {
			monitor.startJob(copy ? "Copying unmatched files" : "Moving unmatched files", unprocessedFiles.length);
			// With an empty unmatched-folder setting the job starts and ends with nothing
			// transferred.
			if ((otherFolder.getStringVal() != null) && (otherFolder.getStringVal().length() > 0)) { // a destination folder has been specified for the files unmatched to the rules
				for (File file : unprocessedFiles) {
					File destinationFile = new File(new File(otherFolder.getStringVal()), file.getName());
					if (copy) {
						// Copy mode never overwrites: an existing destination means the file is
						// skipped, and a failed copy deletes the partial destination.
						if (!destinationFile.exists()) {
							boolean success = FileProcessor.copyFile(file, destinationFile);
							if (!success) {
								logWindow.log("Could not copy " + file.getAbsolutePath() + " to " + otherFolder.getStringVal(), true);
								destinationFile.delete();
							}
						}
					} else {
						// Move mode deletes any existing destination before renameTo; a failed
						// rename is only logged.
						if (destinationFile.exists()) {
							destinationFile.delete(); // or should this be a fatal error?
						}
						boolean success = file.renameTo(destinationFile);
						if (!success) {
							logWindow.log((copy ? "Could not copy " : "Could not move ") + file.getAbsolutePath() + " to " + otherFolder.getStringVal(), true);
						}
					}
					monitor.work();
				}
			}
			monitor.endJob();
		} else {
			logWindow.log(copy ? "Could not copy unmatched files" : "Could not move unmatched files", true);
		}
		
		Calendar calendar = new GregorianCalendar();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Only the day of month is compared. Created on the 14th, a run on the 14th skips cleanup,
		// while a run on the 15th deletes old files and sets dayNr to 15.
		if (day != dayNr) { // it is a new day, check if any files, folders should be deleted
			dayNr = day;
			// determine the paths that must be added to the black list
			List<File> rootFolders = new ArrayList<File>();
			// Every sensor receives all sensors' root folders, not just its own.
			for (Sensor sensor : sensors) {
				rootFolders.add(sensor.getRootFolder());
			}
			for (Sensor sensor : sensors) {
				sensor.deleteOldFiles(monitor, rootFolders, logWindow);
			}
		}
	}
	
	/**
	 * Order matters: newFile starts the file, write adds its tokens, and store persists them.
	 */
	public void store() {
		configFile.newFile();
		write();
		configFile.store();
	}
	
	/**
	 * Returns an empty string when every folder exists or was created, otherwise the message to
	 * show.
	 */
	private String checkFolders(Frame parent) {
		String msg;
		List<Tuple> nonExistingFolders = new ArrayList<Tuple>();
		File folder;
		
		// The unmatched folder is treated as required, so an empty path is reported like any other
		// missing folder.
		folder = new File(otherFolder.getStringVal()); // assume this is required
		if (!folder.exists()) {
			nonExistingFolders.add(new Tuple(folder, "Unmatched files"));
		}
		for (Sensor sensor : sensors) {
			List<Tuple> tuples = sensor.getDestinationFoldersToBeCreated();
			if ((tuples != null) && (tuples.size() > 0)) {
				for (Tuple tuple : tuples) {
					// Tuple equality compares only the folder, so data sets that share a missing
					// folder are listed once, under the first name.
					if (!nonExistingFolders.contains(tuple)) {
						nonExistingFolders.add(tuple);
					}
				}
			}
		}
		// check all folders specified
		if (nonExistingFolders.size() > 0) {
			msg = "";
			for (Tuple tuple : nonExistingFolders) {
				// An empty path cannot be created, so such entries end the check before any
				// creation prompt. For example, an empty unmatched folder yields "No folder
				// specified for:\nUnmatched files".
				if (tuple.getFolder().getPath().length() == 0) {
					if (msg.length() > 0) {
						msg += ", ";
					}
					msg += tuple.getDataSetName();
				}
			}
			if (msg.length() > 0) {
				msg = "No folder specified for:\n" + msg;
				return msg;
			}
		}
		// try to create all folders, maybe helped by user
		if (nonExistingFolders.size() > 0) {
			msg = "";
			for (Tuple tuple : nonExistingFolders) {
				msg += tuple.getDataSetName() + ": folder '" + tuple.getFolder().getAbsolutePath() + "' does not exist.\n";
			}
			msg += "Create all folders?";
			if (yesNoBox(parent, "Output folders do not exist", msg)) {
				for (Tuple tuple : nonExistingFolders) {
					// exists() is checked again because an earlier mkdirs may already have created
					// this folder as a parent of another.
					if (!tuple.getFolder().exists() && !tuple.getFolder().mkdirs()) {
						messageBox(parent, "Failed to create folder", tuple.getDataSetName() + ": failed to create folder '" + tuple.getFolder().getAbsolutePath() + "'");
						// Stops at the first failure; folders already created stay in place.
						return "Not all output folders have been created";
					}
				}
				messageBox(parent, "Output folders created.", "All output folders have been successfully created.");
				return "";
			} else {
				return "Output folders have not been created.";
			}
		}
		
		return "";
	}
	
	/**
	 * Checks run in order and the first non-empty message wins; sensors are asked only after both
	 * general folders exist.
	 */
	private String checkData() {
		if (!(new File(sourceFolder.getStringVal()).exists())) {
			return "Please ensure that the source folder exists.";
		}
		if (!(new File(otherFolder.getStringVal()).exists())) {
			return "Please ensure that the folder for unmatched files exists.";
		}
		for (Sensor sensor : sensors) {
			String msg = sensor.checkData();
			if (msg.length() > 0) {
				return msg;
			}
		}
		return "";
	}
	
	private void messageBox(Frame parent, String title, String msg) {
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
	}
	
	private boolean yesNoBox(Frame parent, String title, String msg) {
		// prompts for yes/no, the return value is true(yes)/false(no)
		if(JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
	        return true;
	    else
	    	return false;
	}
}
