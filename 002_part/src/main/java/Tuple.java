/*
 * Pairs a folder with a data-set name for folder checks; equality and hashing use only the folder,
 * so duplicates are found by path.
 */
import java.io.File;

public class Tuple {
	private File folder;
	private String name;
	
	public Tuple(File file, String name) {
		folder = file;
		this.name = name;
	}
	
	public File getFolder() {
		return folder;
	}
	
	public String getDataSetName() {
		return name;
	}
	
	public boolean equals(Object o) {
		if (o instanceof Tuple) {
			Tuple tuple = (Tuple)o;
			return this.folder.equals(tuple.folder);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return folder == null ? 0 : folder.hashCode();
	}
}
