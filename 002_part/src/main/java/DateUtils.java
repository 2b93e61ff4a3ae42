import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	private int datePosition;
	private int daysToKeep;
	
	private static final String DATE_TIME_FORMAT = "yyyyMMddHHmm";
	
	// The date and time are found as yyyyMMddHHmm at datePosition in the file names
	public DateUtils(int datePosition, int daysToKeep) {
		this.datePosition = datePosition;
		this.daysToKeep = daysToKeep;
	}
	
	private static SimpleDateFormat getFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
	
	private static Date parse(String dateTime) {
		try {
			return getFormat(DATE_TIME_FORMAT).parse(dateTime);
		} catch (ParseException exception) {
			throw new IllegalArgumentException("Failed to read the date and time from '" + dateTime + "'");
		}
	}
	
	// Return the cycle of the file: its date and time as yyyyMMddHHmm
	public String getCycle(File file) {
		return file.getName().substring(datePosition, datePosition + DATE_TIME_FORMAT.length());
	}
	
	// Return the time of the file as HHMM
	public String getTime(File file) {
		return getCycle(file).substring(8);
	}
	
	public Date getFileDateTime(File file) {
		return parse(getCycle(file));
	}
	
	// Return the folder yyyy/MM/dd for the file
	public String getDatedFolder(File file) {
		return getFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(getFileDateTime(file));
	}
	
	// Return the folder yyyy/ddd for the file, ddd being the day of the year
	public String getDoyFolder(File file) {
		return getFormat("yyyy" + File.separator + "DDD").format(getFileDateTime(file));
	}
	
	// Return the minutes from the cycle to the time of the file
	public int diffInMins(File file, String cycle) {
		return (int)((getFileDateTime(file).getTime() - parse(cycle).getTime()) / 60000);
	}
	
	// Return true if the file is older than the days to keep (0: files are kept for ever)
	public boolean fileIsOld(File file) {
		return (daysToKeep > 0) && (getFileDateTime(file).getTime() < System.currentTimeMillis() - daysToKeep * 86400000L);
	}
}
