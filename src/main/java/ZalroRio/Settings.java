package ZalroRio;

import java.util.Hashtable;

/**
 * The provider's option set: the options a connection adds ("option:name=value" connection
 * properties, through addOption) read by the driver's parts. One set, reached under each name
 * its readers use (current, instance, values, global, config, and options where the connection
 * calls it ProviderConfig). Names are case-insensitive; an option that is not set reads as
 * empty (or the given default).
 */
public class Settings {
  public static final Settings current = new Settings();
  public static final Settings instance = current;
  public static final Settings values = current;
  public static final Settings global = current;
  public static final Settings config = current;
  public static final Settings options = current;

  /** Compiled scripts kept by file name, when the provider keeps them; null otherwise. */
  public static Hashtable<String, Object> scripts = null;
  /** Functions whose queries the query cache takes; null when none are configured. */
  public static String[] excludedFunctions = null;
  /** Table names kept out of in-memory processing; null when none are configured. */
  public static String[] excludedNames = null;

  private final Hashtable<String, String> table = new Hashtable<String, String>();

  /** Adds an option written as "name=value". */
  public synchronized void addOption(String option) {
    int eq = option == null ? -1 : option.indexOf('=');
    if (eq <= 0) {
      throw new CacheException("Settings", "Invalid option [" + option + "]. Expected name=value.");
    }
    table.put(option.substring(0, eq).trim().toLowerCase(), option.substring(eq + 1).trim());
  }

  /** The option's value, or null when it is not set. */
  public String get(String name) {
    return name == null ? null : table.get(name.toLowerCase());
  }

  public String getValue(String name) {
    return get(name);
  }

  public String getValue(String name, String defaultValue) {
    String value = get(name);
    return value == null ? defaultValue : value;
  }

  public String getOrDefault(String name, String defaultValue) {
    return getValue(name, defaultValue);
  }

  /** The option's value, or "" when it is not set. */
  public String getString(String name) {
    return getValue(name, "");
  }

  public String getString(String name, String defaultValue) {
    return getValue(name, defaultValue);
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  /** The option as a boolean (true/yes/1/on); the default when it is not set or empty. */
  public boolean getBoolean(String name, boolean defaultValue) {
    String value = get(name);
    if (StringUtils.isNullOrEmpty(value)) {
      return defaultValue;
    }
    return ValueConverter.toBoolean(value);
  }

  public boolean getBooleanOrDefault(String name, boolean defaultValue) {
    return getBoolean(name, defaultValue);
  }

  public boolean getFlag(String name) {
    return getBoolean(name, false);
  }

  public boolean isEnabled(String name) {
    return getBoolean(name, false);
  }

  /** The option as an integer, 0 when it is not set. */
  public int getInt(String name) {
    String value = get(name);
    return StringUtils.isNullOrEmpty(value) ? 0 : ValueConverter.toInt(value);
  }
}
