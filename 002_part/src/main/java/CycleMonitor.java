import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CycleMonitor {
	private String name;
	private List<Channel> channels;
	private Logfile log;
	private Map<String, Integer> filesPerCycle;
	private Set<File> reportedFiles;
	
	public CycleMonitor(String name, List<Channel> channels, Logfile log) {
		this.name = name;
		this.channels = channels;
		this.log = log;
		this.filesPerCycle = new HashMap<String, Integer>();
		this.reportedFiles = new HashSet<File>();
	}
	
	// Count the file for its cycle; a cycle is logged as complete once it got the files expected of all channels.
	// Copied files stay in the source folder and are reported again at each run: they are counted once.
	public void reportFile(File file, DateUtils du) {
		if (!reportedFiles.add(file)) {
			return;
		}
		String cycle = du.getCycle(file);
		int count = filesPerCycle.containsKey(cycle) ? filesPerCycle.get(cycle) + 1 : 1;
		int expected = 0;
		for (Channel channel : channels) {
			expected += channel.nrExpectedFilesPerCycle();
		}
		filesPerCycle.put(cycle, count);
		if (count == expected) {
			log.log("Cycle " + cycle + " of " + name + " complete", null);
		}
	}
}
