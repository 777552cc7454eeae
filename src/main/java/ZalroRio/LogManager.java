package ZalroRio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * A log file: lines of "timestamp, level, message" appended to one file. getLogger gives the
 * one logger kept for each file path, so all writers of a file share it.
 */
public class LogManager {
  private static final Hashtable<String, LogManager> loggers = new Hashtable<String, LogManager>();

  private final String path;
  private final int maxLevel;

  private LogManager(String path, int maxLevel) {
    this.path = path;
    this.maxLevel = maxLevel;
  }

  /** The logger of the file, made on first use; it writes messages of every level. */
  public static LogManager getLogger(String path) {
    synchronized (loggers) {
      LogManager logger = loggers.get(path);
      if (logger == null) {
        logger = new LogManager(path, Integer.MAX_VALUE);
        StringUtils.prepareFile(path, StringUtils.UTF8_CHARSET);
        loggers.put(path, logger);
      }
      return logger;
    }
  }

  /** Writes the message, its {n} filled from args, when the level is within the logger's. */
  public void log(int level, String pattern, String[] args) {
    write(level, StringUtils.format(pattern, args));
  }

  /** Writes the text as it is, when the level is within the logger's. */
  public void write(int level, String text) {
    if (level > maxLevel) {
      return;
    }
    String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    synchronized (this) {
      StringUtils.appendLine(stamp + "\t" + level + "\t" + text, path);
    }
  }
}
