/*
 * Describes one configured file channel: it reads and writes its settings as labelled tokens in a
 * config file, and shows them as form fields. During a run, it sorts the files its pattern matches
 * into ones to keep and ones to delete, then copies or moves the kept ones into a destination
 * folder. The expected call order is read, then initFileProcessing to build the filters, then
 * acceptFile for each candidate file, then processFiles, which uses the temporary lists and sets
 * them to null. processFiles walks the matched files in date order so logMissing can count
 * segments per cycle and report gaps. checkData validates the user-entered store lists.
 */
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JPanel;

public class Channel {
	// Parameters
	private String		name;
	private String		parentName;
	private String		filePattern;
	/**
	 * Compiled from filePattern in read, so read must have run before isMyFile is called on an
	 * enabled channel.
	 */
	private Pattern		fileRegex;
	private Value		processChannel;
	private int			timesPerDay;
	private Value		timesToStore;
	private int			nrOfSegments;
	private Value		segmentsToStore;
	/**
	 * Derived in read as 1440 minutes per day divided by timesPerDay with integer division, e.g.
	 * 96 times gives 15 and 7 times gives 205; zero when timesPerDay is 0, which turns off gap
	 * logging.
	 */
	private int		    minutesBetweenCycles;

	// Temporary lists
	private List<File>		filesToProcess;
	private List<File>		filesToDelete;
	private List<String>	times;
	private List<Integer>	segmentNrs;
	/**
	 * The current cycle and its segment count carry over between logMissing calls and between
	 * processFiles runs; an empty currentCycle means no file has been seen yet.
	 */
	private String		    currentCycle;
	private int				countSegments;
	
	// Configuration file labels
	private static final String CHANNEL_NAME = "Item Name:";
	private static final String CHANNEL_PATTERN = "Pattern:";
	private static final String SEGMENTS_PER_CHANNEL = "Expected segments:";
	private static final String PROCESS_CHANNEL = "Process:";
	private static final String SEGMENTS_TO_STORE = "Segments to store:";
	private static final String TIMES_PER_DAY = "Times per day:";
	private static final String TIMES_TO_STORE= "Times to store:";

	// Constructor
	public Channel(String parentName) {
		this.parentName = parentName;
		this.processChannel = new Value(false);
		this.timesToStore = new Value("all");
		this.segmentsToStore = new Value("all");
		this.currentCycle = "";
		this.countSegments = 0;
	}
	
	/**
	 * Convert a file name pattern using wildcards to a regular expression.
	 */
	private static String wildcardToRegex(String wildcard) {
		// The result is anchored with ^ and $ so the whole name must match, e.g. "ab*.t?t" becomes
		// "^ab.*\.t.t$"; listed regex metacharacters get a backslash and then fall through to
		// append the character itself.
		StringBuffer sb = new StringBuffer(wildcard.length());
		sb.append('^');
		for (int i = 0, len = wildcard.length(); i < len; i++) {
			char c = wildcard.charAt(i);
			switch(c) {
				case '*': sb.append(".*");                     break;
				case '?': sb.append(".");                      break;
				case '$': case '(': case ')': case '[':
				case ']': case '{': case '}': case '\\':
				case '|': case '^': case '.': case '+':        sb.append("\\"); // fall through
				default:  sb.append(c); 
			}
		}
		sb.append('$');
		return(sb.toString());
	}
	
	// Read channel parameters from config file
	public boolean read(ConfigFile configFile) {
		// The sentinel default comes back when no further channel label exists, and the false
		// return tells the caller to stop reading channels; a non-numeric count makes
		// Integer.parseInt throw.
		name = configFile.readToken(CHANNEL_NAME, "no_more_channels");
		if (name.compareTo("no_more_channels") != 0) {
			filePattern = configFile.readToken(CHANNEL_PATTERN, "");
			fileRegex = Pattern.compile(wildcardToRegex(filePattern));
			processChannel.setVal(configFile.readToken(PROCESS_CHANNEL, "yes").compareToIgnoreCase("yes") == 0);
			timesPerDay = Integer.parseInt(configFile.readToken(TIMES_PER_DAY, "0"));
			timesToStore.setVal(configFile.readToken(TIMES_TO_STORE, "all"));
			nrOfSegments = Integer.parseInt(configFile.readToken(SEGMENTS_PER_CHANNEL, "0"));
			segmentsToStore.setVal(configFile.readToken(SEGMENTS_TO_STORE, "all"));
			minutesBetweenCycles = (timesPerDay > 0) ? 1440 / timesPerDay : 0;
			return true;
		}
		else
			return false;
	}
	
	// Write channel parameters to config file
	public void write(ConfigFile configFile) {
		// Each third argument equals the default that read uses for the same label.
		configFile.writeToken(CHANNEL_NAME, name, null);
		configFile.writeToken(CHANNEL_PATTERN, filePattern, "");
		configFile.writeToken(PROCESS_CHANNEL, processChannel.getBoolVal() ? "yes" : "no", "yes");
		configFile.writeToken(TIMES_PER_DAY, timesPerDay+"", "0");
		configFile.writeToken(TIMES_TO_STORE, timesToStore.getStringVal(), "all");
		configFile.writeToken(SEGMENTS_PER_CHANNEL, nrOfSegments+"", "0");
		configFile.writeToken(SEGMENTS_TO_STORE, segmentsToStore.getStringVal(), "all");
		configFile.writeln();
	}
	
	// Add channel parameters to panel
	public void addToPanel(Container panel, FormUtils fu, int xpos, int ypos) {
		// The row index only advances for rows actually added, so optional rows leave no gaps.
		int y = 0;
		JPanel channelPanel = fu.createGridPanel(name);

		fu.addCheckBox(channelPanel, PROCESS_CHANNEL, processChannel, 0, y++);
		if(timesPerDay > 1)
			fu.addTextBox(channelPanel, TIMES_TO_STORE, "Which of the "+timesPerDay+" "+TIMES_PER_DAY.substring(0, TIMES_PER_DAY.length()-1).toLowerCase()+" to store", timesToStore, true, 0, y++);
		if(nrOfSegments > 1)
			fu.addTextBox(channelPanel, SEGMENTS_TO_STORE, "Which of the "+nrOfSegments+" "+SEGMENTS_PER_CHANNEL.substring(0, SEGMENTS_PER_CHANNEL.length()-1).toLowerCase()+" to store", segmentsToStore, true, 0, y++);
		fu.addPanel(panel, channelPanel, xpos, ypos);
	}
	
	// Initialise file processing
	public void initFileProcessing() {
		filesToProcess = new ArrayList<File>();
		filesToDelete = new ArrayList<File>();
		// "all", in any case, leaves the list null, which acceptFile treats as no filter;
		// otherwise the split trims spaces around commas, so "1300 , 1315" gives 1300 and 1315.
		if(timesToStore.getStringVal().compareToIgnoreCase("all") == 0)
			times = null;
		else {
			times = new ArrayList<String>();
			String token[] = timesToStore.getStringVal().split("\\s*,\\s*");
			if(token != null)
				for(int i = 0; i < token.length; i++)
					times.add(token[i]);
		}
		if(segmentsToStore.getStringVal().compareToIgnoreCase("all") == 0)
			segmentNrs = null;
		else {
			segmentNrs = new ArrayList<Integer>();
			String token[] = segmentsToStore.getStringVal().split("\\s*,\\s*");
			if(token != null)
				for(int i = 0; i < token.length; i++) {
					// Integer.parseInt throws on a non-number here, so the value should already
					// have passed checkData.
					segmentNrs.add(Integer.parseInt(token[i]));
				}
		}
	}
	
	// Get the segment number from the file name
	private int getSegmentNr(File file, int fileIdPosition) {
		// Reads six characters starting at fileIdPosition as a decimal number, e.g. "000003" gives
		// 3; a name shorter than fileIdPosition+6 makes substring throw.
		return(Integer.parseInt(file.getName().substring(fileIdPosition, fileIdPosition+6)));
	}

	// Returns true if it accepted the file
	public boolean acceptFile(File file, DateUtils du, int fileIdPosition) {
		if(isMyFile(file)) {
			// A matching file goes to the delete list if its time is not listed, it is old, or its
			// segment is not listed; the || order means the segment number is parsed only when the
			// first two tests pass. Either way the method returns true to say the file belongs
			// here.
			if(((times != null) && !times.contains(du.getTime(file))) || du.fileIsOld(file) || ((segmentNrs != null && !segmentNrs.contains(getSegmentNr(file, fileIdPosition))))) // File is not needed or is too old
				filesToDelete.add(file);
			else	
					filesToProcess.add(file);
			return(true);
		}
		return(false);
	}
	
	// Returns true if the current file belongs to this channel
	public boolean isMyFile(File file) {
		// A channel with Process switched off matches no file.
		if (processChannel.getBoolVal()) {
			return fileRegex.matcher(file.getName()).matches();
		}
		return false;
	}
	
	// Copy or move all files accepted by this channel to their destination
	public void processFiles(String dataFolder, boolean copy, DateUtils du, Sensor.FolderStorage datedFolders, CycleMonitor cycleMonitor, ActivityMonitor activityMonitor, Logfile log, LogWindow logWindow) {
		// The filters are cleared, so initFileProcessing must run again before the next acceptFile
		// calls.
		this.times = null;
		this.segmentNrs = null;

		// In copy mode the files to delete are left alone, so only the kept files count as work.
		activityMonitor.startJob(parentName+":"+name+": Processing ...", filesToProcess.size()+(copy ? 0 : filesToDelete.size()));
		List<File> filesToReport = new ArrayList<File>();
		filesToReport.addAll(filesToProcess);
		filesToReport.addAll(filesToDelete);
		
		// Sort files
		Collections.sort(filesToReport, new Comparator<File>(){
			public int compare(File f1, File f2) {
				int cmp = du.getFileDateTime(f1).compareTo(du.getFileDateTime(f2));
				if(cmp != 0)
					return cmp;
				else
					return(f1.compareTo(f2));
			}
		});

		// Log missing files from sequence, including the files to delete
		for(File file : filesToReport) {
			// Files marked for deletion are reported too, so segments at unwanted times still
			// count toward a cycle being complete.
			if(minutesBetweenCycles > 0)
				logMissing(file, du, minutesBetweenCycles, log, logWindow);
			cycleMonitor.reportFile(file, du);
		}
		// In copy mode the originals stay in place and the delete list is simply dropped.
		if(!copy) // remove files not needed
			for(File file : filesToDelete) {
				boolean success = file.delete();
				if(!success)
					logWindow.log("Could not delete "+file.getAbsolutePath(), true);
				activityMonitor.work();
			}
		filesToDelete = null;
		
		// Create folder and copy/move files
		for(File file : filesToProcess) {
			String fileName = file.getName();
			File destinationDir;
			if(datedFolders == Sensor.FolderStorage.yes)
				destinationDir = new File(dataFolder, du.getDatedFolder(file));
			else if(datedFolders == Sensor.FolderStorage.doy)
				destinationDir = new File(dataFolder, du.getDoyFolder(file));
			else
				destinationDir = new File(dataFolder);
			// The mkdirs result is not checked; a folder that could not be made shows up as a copy
			// or move failure below.
			destinationDir.mkdirs();
			File destinationFile = new File(destinationDir, fileName);
			if(copy) {
				// An existing destination is skipped in copy mode, and a failed copy removes any
				// partial destination file.
				if(!destinationFile.exists()) {
					boolean success = FileProcessor.copyFile(file, destinationFile);
					if(!success) {
						logWindow.log("Could not copy "+file.getAbsolutePath()+" to "+destinationDir, true);
						destinationFile.delete();
					}
				}
			}
			else {
				// In move mode an existing destination is deleted first so the moved file replaces
				// it.
				if(destinationFile.exists())
					destinationFile.delete();
				boolean success = file.renameTo(destinationFile);
				if(!success) {
					logWindow.log("Could not move "+file.getAbsolutePath()+" to "+destinationDir, true);
				}
			}
			activityMonitor.work();
		}
		activityMonitor.endJob();
		filesToProcess = null;
	}

	// Logs any missing cycles and segments based on the current file 
	private void logMissing(File file, DateUtils du, int minutesBetweenCycles, Logfile log, LogWindow logWindow) {
		// Cycles are compared as strings, so getCycle values must sort in time order. A file from
		// the same or an earlier cycle only raises the count. Example with 4 segments and
		// 15-minute spacing: three files in cycle A, then one in a cycle 45 minutes later, logs 1
		// missing segment and 45/15-1 = 2 missing cycles. The shortfall of the last cycle is only
		// checked when a later cycle arrives.
		String cycle = du.getCycle(file);
		if(currentCycle != null && currentCycle.length() > 0) {
			if(cycle.compareTo(currentCycle) > 0) { // we are in a new cycle
				// Check if we have got enough segments
				if(countSegments < nrOfSegments)
					log.log("Missing "+(nrOfSegments - countSegments)+" segment(s) for "+parentName+":"+name+" at cycle "+currentCycle, logWindow);
				countSegments = 0;
				// Check for any missing cycles
				if(minutesBetweenCycles > 0) {
					int missingCycles = (du.diffInMins(file, currentCycle)/minutesBetweenCycles)-1;
					if(missingCycles > 0)
						log.log("Missing "+(missingCycles)+" cycle(s) for "+parentName+":"+name+" after cycle "+currentCycle, logWindow);
				}
				currentCycle = cycle;
			}
		}
		else
			currentCycle = cycle;
		countSegments++;
	}
	
	// Return the number of files expected per cycle
	public int nrExpectedFilesPerCycle() {
		return(nrOfSegments);
	}
	
	/**
	 * Returns "" when both store lists are valid, otherwise the message for the first problem
	 * found.
	 */
	public String checkData() {
		String violatingItem = parentName+":"+name;

		// Check which segments to store
		if(segmentsToStore.getStringVal().length() == 0) {
			return(violatingItem+": Please enter at least one segment to store, or 'all'");
		}
		else if(segmentsToStore.getStringVal().compareToIgnoreCase("all") != 0) {
			try {
				String token[] = segmentsToStore.getStringVal().split("\\s*,\\s*");
				if(token != null && token.length > 0) {
					for(int i = 0; i < token.length; i++) {
						// Each segment must parse and lie between 1 and nrOfSegments, e.g. with 10
						// segments "2, 11" gives the maximum message; a parse failure is caught
						// below as a format error.
						int segmentNr = Integer.parseInt(token[i]);
						if(segmentNr < 1)
							return(violatingItem+": The minimum segment number possible is 1.");
						else if(segmentNr > nrOfSegments)
							return(violatingItem+": The maximum segment number possible is "+nrOfSegments+".");
					}
				}
				else	
					return(violatingItem+": Failed to understand the segments to store. Please enter 'all' or a comma-separated list of the segment numbers to store.");
			} catch(Exception exception) {
				return(violatingItem+": Failed to understand the segments to store. Please enter 'all' or a comma-separated list of the segment numbers to store.");
			}
		}
		
		// Check which times to store
		if(timesToStore.getStringVal().length() == 0) {
			return(violatingItem+": Please enter at least one time to store, or 'all'");
		}
		else if(timesToStore.getStringVal().compareToIgnoreCase("all") != 0) {
			try {
				String token[] = timesToStore.getStringVal().split("\\s*,\\s*");
				if(token != null && token.length > 0) {
					for(int i = 0; i < token.length; i++) {
						// Each time must be exactly four characters, HHMM, with hours 00-23 and
						// minutes 00-59, e.g. "930" fails the length check and "0960" the minutes
						// check.
						if(token[i].length() != 4) {
							return(violatingItem+": Failed to understand the times to store. Please enter 'all' or a comma-separated list of four-digit times to store (e.g. 1300,1315,1330).");														
						}
						int hours = Integer.parseInt(token[i].substring(0, 2));
						int minutes = Integer.parseInt(token[i].substring(2));
						if (hours < 0 || hours > 23)
							return(violatingItem+": The hours can be between 00 and 23.");
						else if (minutes < 0 || minutes > 59)
							return(violatingItem+": The minutes can be between 00 and 59.");
					}
				}
				else	
					return(violatingItem+": Failed to understand the times to store. Please enter 'all' or a comma-separated list of four-digit times to store (e.g. 1300,1315,1330).");														
			} catch(Exception exception) {
				return(violatingItem+": Failed to understand the times to store. Please enter 'all' or a comma-separated list of four-digit times to store (e.g. 1300,1315,1330).");														
			}
		}
		return "";
	}
}
