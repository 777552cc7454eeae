/*
 * Appends tab-separated, timestamped log lines for a connection to a file, filtered by level.
 */
package ZalroRio;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionLogger
{
    public static String defaultDirectory;
	public static String defaultFileName;
	public static int defaultMaxLevel;
	
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static Object writeLock = new Object();
	
    static void log(String connection, String message, int level, String directory, 
		String fileName, int maxLevel, String encoding)
    {
		// A maxLevel of -1 means the class default applies.
		int logLevel = (maxLevel != -1) ? maxLevel : ConnectionLogger.defaultMaxLevel;
		
		// Nothing is written when the directory is empty or the level exceeds the threshold: with
		// maxLevel 2, level 3 is dropped and level 2 is written.
		if (StringUtils.isEmpty(directory) 
		  || (level > logLevel))
			return;		

        String timestamp;
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
		synchronized (ConnectionLogger.timestampFormat)
		{
			timestamp = ConnectionLogger.timestampFormat.format(new Date());
		}
		
		String output = StringUtils.format("{0}\t{1}\t{2}\t{3}", 
			new String[] { timestamp, "" + level, "[Connection: " + connection + "]", message });
	
		writeLine(directory != null ? directory : ConnectionLogger.defaultDirectory, 
			output, fileName != null ? fileName : ConnectionLogger.defaultFileName, encoding);       
	}
	
	private static void writeLine(String protocol, String contents, String fileName, String encoding)
	{
		String path = StringUtils.combinePath(protocol, fileName);
        StringUtils.prepareFile(path, encoding);

		try
		{
			// One lock for every file, so only one thread appends at a time.
			synchronized (ConnectionLogger.writeLock)
			{
				StringUtils.appendLine(contents, path);
			}
		}
		catch (CacheException ex)
		{		
            //Silently ignore.
		}
	}
}
