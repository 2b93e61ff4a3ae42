import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class Sensor {
	// How the files are stored in the data folder: in dated folders (yyyy/MM/dd), day-of-year folders (yyyy/ddd) or all in the data folder
	public enum FolderStorage { yes, doy, no }
	
	// Parameters
	private String			name;
	private Value			dataFolder;
	private FolderStorage	datedFolders;
	private int				datePosition;
	private int				fileIdPosition;
	private int				daysToKeep;
	private List<Channel>	channels;
	
	private DateUtils		du;
	private CycleMonitor	cycleMonitor;
	private Logfile			log;
	private String			logFolder;
	
	// Configuration file labels
	private static final String SENSOR_NAME = "Group Name:";
	private static final String DATA_FOLDER = "Data folder:";
	private static final String DATED_FOLDERS = "Dated folders:";
	private static final String DATE_POSITION = "Date position:";
	private static final String FILE_ID_POSITION = "Segment position:";
	private static final String DAYS_TO_KEEP = "Days to keep:";
	
	// Constructor
	public Sensor() {
		this.dataFolder = new Value("");
		this.channels = new ArrayList<Channel>();
	}
	
	// Read sensor parameters and its channels from config file
	public boolean read(ConfigFile configFile) {
		name = configFile.readToken(SENSOR_NAME, "no_more_sensors");
		if (name.compareTo("no_more_sensors") != 0) {
			dataFolder.setVal(configFile.readToken(DATA_FOLDER, ""));
			datedFolders = FolderStorage.valueOf(configFile.readToken(DATED_FOLDERS, "yes").toLowerCase());
			datePosition = Integer.parseInt(configFile.readToken(DATE_POSITION, "46"));
			fileIdPosition = Integer.parseInt(configFile.readToken(FILE_ID_POSITION, "36"));
			daysToKeep = Integer.parseInt(configFile.readToken(DAYS_TO_KEEP, "0"));
			du = new DateUtils(datePosition, daysToKeep);
			
			Channel channel = new Channel(name);
			while (channel.read(configFile)) {
				channels.add(channel);
				channel = new Channel(name);
			}
			return true;
		}
		else
			return false;
	}
	
	// Write sensor parameters and its channels to config file
	public void write(ConfigFile configFile) {
		configFile.writeToken(SENSOR_NAME, name, null);
		configFile.writeToken(DATA_FOLDER, dataFolder.getStringVal(), "");
		configFile.writeToken(DATED_FOLDERS, datedFolders.name(), "yes");
		configFile.writeToken(DATE_POSITION, datePosition+"", "46");
		configFile.writeToken(FILE_ID_POSITION, fileIdPosition+"", "36");
		configFile.writeToken(DAYS_TO_KEEP, daysToKeep+"", "0");
		configFile.writeln();
		for (Channel channel : channels) {
			channel.write(configFile);
		}
	}
	
	public String getName() {
		return name;
	}
	
	// Add the data folder and a panel per channel, in itemCols columns
	public void addToPanel(Container panel, FormUtils fu, int itemCols) {
		JPanel sensorPanel = fu.createGridPanel(null);
		JPanel folderPanel = fu.createGridPanel("Output folder");
		
		fu.addBrowseFolder(folderPanel, DATA_FOLDER, dataFolder, 0, 0);
		fu.addPanelEntireRow(sensorPanel, folderPanel, 0, 0);
		for (int i = 0; i < channels.size(); i++) {
			channels.get(i).addToPanel(sensorPanel, fu, i % itemCols, 1 + i / itemCols);
		}
		panel.add(sensorPanel);
	}
	
	// Initialise file processing; the log file is kept in the data folder
	public void initFileProcessing() {
		if ((log == null) || (logFolder.compareTo(dataFolder.getStringVal()) != 0)) {
			logFolder = dataFolder.getStringVal();
			log = new Logfile(new File(logFolder, name + ".log"));
			cycleMonitor = new CycleMonitor(name, channels, log);
		}
		for (Channel channel : channels) {
			channel.initFileProcessing();
		}
	}
	
	// Returns true if one of the channels accepted the file
	public boolean acceptFile(File file) {
		for (Channel channel : channels) {
			if (channel.acceptFile(file, du, fileIdPosition)) {
				return true;
			}
		}
		return false;
	}
	
	// Copy or move the files accepted by the channels to the data folder
	public void processFiles(boolean copy, ActivityMonitor monitor, LogWindow logWindow) {
		for (Channel channel : channels) {
			channel.processFiles(dataFolder.getStringVal(), copy, du, datedFolders, cycleMonitor, monitor, log, logWindow);
		}
	}
	
	public File getRootFolder() {
		return new File(dataFolder.getStringVal());
	}
	
	// Delete the files of the channels older than the days to keep, and the folders left empty, except the root folders of other sensors
	public void deleteOldFiles(ActivityMonitor monitor, List<File> rootFolders, LogWindow logWindow) {
		monitor.startJob(name + ": Deleting old files");
		deleteOldFiles(getRootFolder(), rootFolders, logWindow);
		monitor.endJob();
	}
	
	private void deleteOldFiles(File folder, List<File> rootFolders, LogWindow logWindow) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (!rootFolders.contains(file)) {
					deleteOldFiles(file, rootFolders, logWindow);
					String[] left = file.list();
					if ((left != null) && (left.length == 0) && !file.delete()) {
						logWindow.log("Could not delete " + file.getAbsolutePath(), true);
					}
				}
			} else {
				for (Channel channel : channels) {
					if (channel.isMyFile(file) && du.fileIsOld(file)) {
						if (!file.delete()) {
							logWindow.log("Could not delete " + file.getAbsolutePath(), true);
						}
						break;
					}
				}
			}
		}
	}
	
	public String checkData() {
		for (Channel channel : channels) {
			String msg = channel.checkData();
			if (msg.length() > 0) {
				return msg;
			}
		}
		return "";
	}
	
	// Return the data folder if it does not exist yet
	public List<Tuple> getDestinationFoldersToBeCreated() {
		List<Tuple> tuples = new ArrayList<Tuple>();
		if (!getRootFolder().exists()) {
			tuples.add(new Tuple(getRootFolder(), name));
		}
		return tuples;
	}
}
