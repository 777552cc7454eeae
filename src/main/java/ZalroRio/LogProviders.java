package ZalroRio;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The log providers the driver hands to its script engine. */
public class LogProviders {
  private static final LogProvider DEFAULT = new LogProvider() {
    private final Logger logger = Logger.getLogger("ZalroRio.script");

    public void log(int level, String message) {
      Level l = level <= 0 ? Level.SEVERE : level == 1 ? Level.INFO : level == 2 ? Level.FINE : Level.FINER;
      logger.log(l, message);
    }
  };

  private LogProviders() {
  }

  /** The provider that writes to the JDK logger "ZalroRio.script". */
  public static LogProvider getDefault() {
    return DEFAULT;
  }
}
