package ZalroRio;

import java.util.Hashtable;

/**
 * The provider's options: named flags and values that switch driver features on or off
 * (IdentifierOpenQuote, SortTables, UseOAuthForSchemaQuery, MemoryTempDB...). One set is kept
 * for the process; the callers reach it under several names (options, current, config,
 * instance, values, global), which are all the same object. Keys are case-insensitive; an
 * option that is not set reads as its default ("" for text, false for a flag). A connection
 * adds options with addOption("name=value") (MetadataConnection.loadDynamicProperties).
 *
 * scripts holds compiled scripts by path for reuse (copied before each run with
 * ScriptCloner.copy); nothing is cached there unless a caller puts it.
 */
public class Settings {
  private static final Settings SHARED = new Settings();

  public static final Settings options = SHARED;
  public static final Settings current = SHARED;
  public static final Settings config = SHARED;
  public static final Settings instance = SHARED;
  public static final Settings values = SHARED;
  public static final Settings global = SHARED;

  /** Compiled scripts by path. */
  public static Hashtable<String, Object> scripts = new Hashtable<String, Object>();

  /** The function names a query may select and still be kept in the query cache; null: none. */
  public static String[] excludedFunctions = null;

  /** Aggregate names the source itself computes (not done in memory); null when there are none. */
  public static String[] excludedNames = null;

  private final Hashtable<String, String> entries = new Hashtable<String, String>();

  private static String key(String name) {
    return name.trim().toLowerCase();
  }

  /** Sets an option from "name=value" text; "name" alone sets the flag to true. */
  public void addOption(String option) {
    if (option == null || option.trim().length() == 0) {
      return;
    }
    int eq = option.indexOf('=');
    if (eq < 0) {
      entries.put(key(option), "true");
    } else if (eq > 0) {
      entries.put(key(option.substring(0, eq)), option.substring(eq + 1).trim());
    }
  }

  /** The option's value, or null when it is not set. */
  public String get(String name) {
    return name == null ? null : entries.get(key(name));
  }

  public String getValue(String name) {
    return get(name);
  }

  public String getValue(String name, String defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : v;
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

  /** The option as a flag (true, yes, on, 1); the default when it is not set or not a flag. */
  public boolean getBoolean(String name, boolean defaultValue) {
    String v = get(name);
    if (v == null) {
      return defaultValue;
    }
    v = v.trim().toLowerCase();
    if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
      return true;
    }
    if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
      return false;
    }
    return defaultValue;
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBooleanOrDefault(String name, boolean defaultValue) {
    return getBoolean(name, defaultValue);
  }

  public boolean isEnabled(String name) {
    return getBoolean(name, false);
  }

  public boolean getFlag(String name) {
    return getBoolean(name, false);
  }

  /** The option as an integer; 0 when it is not set or not a number. */
  public int getInt(String name) {
    try {
      return Integer.parseInt(getString(name).trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }
}
