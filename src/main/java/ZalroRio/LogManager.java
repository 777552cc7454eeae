package ZalroRio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * A log file: lines of "timestamp, level, message" appended to one file. getLogger gives the
 * one logger kept for each file path, so all writers of a file share it.
 *
 * A connection makes its own logger with create(path, verbosity, maxFileSize) and reaches it
 * by its handle (get, close): it writes the messages up to its verbosity, starts the file
 * anew (the old one kept as path.1) once it passes the size, and with an EventSink set sends
 * each line to the sink instead of a file ("sinkevent://..." paths).
 */
public class LogManager {
  private static final Hashtable<String, LogManager> loggers = new Hashtable<String, LogManager>();

  private static final Hashtable<String, LogManager> handles = new Hashtable<String, LogManager>();

  private final String path;
  private final int maxLevel;
  private String handle;
  private long maxFileSize = -1;
  private EventSink sink;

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
      if (sink != null) {
        sink.write(level, stamp + "\t" + level + "\t" + text);
        return;
      }
      java.io.File file = new java.io.File(path);
      if (maxFileSize > 0 && file.length() > maxFileSize) {
        java.io.File old = new java.io.File(path + ".1");
        old.delete();
        file.renameTo(old);
      }
      StringUtils.appendLine(stamp + "\t" + level + "\t" + text, path);
    }
  }

  /**
   * A logger of its own for a connection: messages up to the level are written; maxFileSize
   * ("10MB", "500KB", "1GB" or a byte count; empty for no limit) is the size past which the
   * file starts anew.
   */
  public static LogManager create(String path, int level, String maxFileSize) throws CacheException {
    LogManager logger = new LogManager(path, level);
    logger.maxFileSize = parseSize(maxFileSize);
    if (!path.startsWith("sinkevent://")) {
      StringUtils.prepareFile(path, StringUtils.UTF8_CHARSET);
    }
    logger.handle = IdGenerator.newId();
    handles.put(logger.handle, logger);
    return logger;
  }

  private static long parseSize(String size) throws CacheException {
    if (StringUtils.isNullOrEmpty(size)) {
      return -1;
    }
    String s = size.trim().toUpperCase();
    long unit = 1;
    if (s.endsWith("KB")) {
      unit = 1024L;
    } else if (s.endsWith("MB")) {
      unit = 1024L * 1024;
    } else if (s.endsWith("GB")) {
      unit = 1024L * 1024 * 1024;
    }
    try {
      return Long.parseLong(unit == 1 ? s : s.substring(0, s.length() - 2).trim()) * unit;
    } catch (NumberFormatException ex) {
      throw new CacheException("LogManager", "The log file size [" + size + "] is not a size.");
    }
  }

  public String getHandle() {
    return handle;
  }

  /** Sends the lines to the sink instead of the file. */
  public void setSink(EventSink sink) {
    this.sink = sink;
  }

  /** The logger made by create under the handle. */
  public static LogManager get(String handle) throws CacheException {
    LogManager logger = handle == null ? null : handles.get(handle);
    if (logger == null) {
      throw new CacheException("LogManager", "No log is open under the handle " + handle + ".");
    }
    return logger;
  }

  /** Lets go of the logger made under the handle; a null or closed handle is ignored. */
  public static void close(String handle) {
    if (handle != null) {
      handles.remove(handle);
    }
  }
}
