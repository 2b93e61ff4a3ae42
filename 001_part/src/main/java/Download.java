/*
 * Follows a chain of three text resources to find files and fetch them. It first reads the start
 * page for quoted names containing "content.js" and "generator.js", resolving both against the
 * start URL's directory. From the generator it takes a quoted name containing "data" as the base
 * for file URLs. It then scans the content resource for quoted names containing each pattern and
 * saves every match into the destination unless a file of that name already exists. A missing link
 * ends the run without a message; I/O errors are printed as stack traces.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class Download {
	
	public static void main(String[] args) {
		if (args.length >= 3)
		{
			String startUrl = args[0];
			String destination = args[1];
			String[] patterns = new String[(args.length - 2)];
			for (int i = 2; i < args.length; i++)
				patterns[(i - 2)] = args[i];
			download(startUrl, destination, patterns);
		}
		else
		{
			System.out.println("Usage: java download <url> <destination_path> <pattern>+");
			System.out.println("Example: java Download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\ M7_57.grb");
			System.out.println("         java Download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\ M9_00.grb");
			System.out.println("         java Download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\ M7_57.grb M9_00.grb");
			System.out.println("Note: use quotes for paths with spaces.");
		}
	}
	
	
	private static void download(String startUrl, String destination, String[] patterns) {
		try {
			String base = startUrl.substring(0, startUrl.lastIndexOf('/'));
			
			System.out.println("Fetching '" + startUrl + "'");
			URL url = new URL(startUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String line = reader.readLine();
			String contentUrl = null;
			String generatorUrl = null;
			// Reading stops once both links are known; until then, a later matching line replaces
			// an earlier match.
			while (line != null && (contentUrl == null || generatorUrl == null))
			{
				String str = findString(line, "content.js");
				if (str != null)
					contentUrl = base + "/" + str;
				str = findString(line, "generator.js");
				if (str != null)
					generatorUrl = base + "/" + str;
				line = reader.readLine();
			}
			reader.close();

			if (contentUrl == null || generatorUrl == null)
				return;

			String data = null;

			System.out.println("Fetching '" + generatorUrl + "'");
			url = new URL(generatorUrl);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			line = reader.readLine();
			while (line != null && data == null)
			{
				String str = findString(line, "data");
				if (str != null) 
					data = base + "/" + str;
				line = reader.readLine();
			}
			reader.close();

			if (data == null)
				return;
			
			System.out.println("Fetching '" + contentUrl + "'");
			url = new URL(contentUrl);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			try {
				line = reader.readLine();
				while (line != null)
				{
					for (String pattern : patterns)
					{
						// Only the first occurrence of a pattern on a line is found, so a second
						// file on the same line is missed.
						String str = findString(line, pattern);
						if (str != null)
						{
							String file = data + "/" + str;
							// With force false, existing files are skipped. An IOException here
							// ends the whole scan through the outer catch.
							DownloadFile(file, destination, false);
						}
					}
					line = reader.readLine();
				}
			} finally {
				reader.close();
			}
			
			return;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	// Returns the double-quoted text surrounding the first occurrence of pattern in line, or null.
	private static String findString(String line, String pattern)
	{
		String ret = null;
		int start = line.indexOf(pattern);
		// A match at index 0 is ignored because no quote can precede it. For the line
		// src="js/content.js" with pattern content.js, the result is js/content.js.
		if (start >= 1)
		{
			int leftQuote = line.lastIndexOf('"', start);
			int rightQuote = line.indexOf('"', start);
			if (leftQuote >= 0 && rightQuote >= 0 && leftQuote < rightQuote && rightQuote < line.length()) {
				ret = line.substring(leftQuote+1, rightQuote);
			}
		}
		return ret;
	}
	
	private static final int bufSize = 65536;
	/**
	 * One static buffer is reused by every DownloadFile call.
	 */
	private final static byte[] buf = new byte[bufSize];
	
	private static void DownloadFile(String file, String destination, boolean force)
			throws IOException
	{
		// A backslash is added unless destination already ends in a separator, so "D:\data"
		// becomes "D:\data\name".
		String slash = (destination != null && (destination.endsWith("/") || destination.endsWith("\\"))) ? "" : "\\";
		String name = file.substring(file.lastIndexOf('/') + 1);
		// Only the text after the last '/' is used. Empty names (a URL ending in '/'), "." and
		// "..", and names containing a backslash are refused so the path stays a plain file inside
		// destination.
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('\\') >= 0)
		{
			System.out.println("Skipping file '" + name + "' as it is not a plain file name");
			return;
		}
		String outFile = destination + slash + name;

		File f = new File(outFile);
		if (force || !f.exists())
		{
			System.out.println("Downloading file '" + file.substring(file.lastIndexOf('/') + 1) + "'");
			URL fileUrl = new URL(file);
			BufferedInputStream bis = new BufferedInputStream(fileUrl.openStream());
			// The done flag lets the outer finally delete a partly written file when copying or
			// opening the output fails; the exception still propagates to the caller.
			boolean done = false;
			try {
				BufferedOutputStream ost = new BufferedOutputStream(new FileOutputStream(outFile));
				try {
					int count = bis.read(buf);
					while (count > -1)
					{
						ost.write(buf, 0, count);
						count = bis.read(buf);
					}
					ost.flush();
					done = true;
				} finally {
					ost.close();
				}
			} finally {
				if (!done)
					f.delete();
				bis.close();
			}
		}
		else
			System.out.println("Skipping file '" + file.substring(file.lastIndexOf('/') + 1) + "' as it already exists");
	}
}
