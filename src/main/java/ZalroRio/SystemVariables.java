package ZalroRio;

import java.util.Map;
import java.util.TreeMap;

/**
 * A set of MySQL system variables (the server's global set, or a session's copy of it), by
 * name, case-insensitively. User variables (@name) live in a session's set too.
 */
class SystemVariables {
  static final String CHARSET_CLIENT = "character_set_client";
  static final String CHARSET_RESULTS = "character_set_results";
  static final String COLLATION_CONNECTION = "collation_connection";
  static final String VERSION = "version";
  static final String VERSION_COMMENT = "version_comment";

  /** The MySQL version the server reports to clients. */
  static final String SERVER_VERSION = "5.7.0";

  private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /** The server's global variables, with their defaults. */
  static SystemVariables createGlobal() {
    SystemVariables v = new SystemVariables();
    v.setValue(VERSION, SERVER_VERSION);
    v.setValue(VERSION_COMMENT, ProductConstants.productName + " " + ProductConstants.version);
    v.setValue("protocol_version", "10");
    v.setValue("autocommit", "1");
    v.setValue("auto_increment_increment", "1");
    v.setValue(CHARSET_CLIENT, ProductConstants.encoding);
    v.setValue("character_set_connection", ProductConstants.encoding);
    v.setValue(CHARSET_RESULTS, ProductConstants.encoding);
    v.setValue("character_set_server", ProductConstants.encoding);
    v.setValue("character_set_database", ProductConstants.encoding);
    v.setValue("character_set_system", ProductConstants.encoding);
    v.setValue(COLLATION_CONNECTION, "utf8_general_ci");
    v.setValue("collation_server", "utf8_general_ci");
    v.setValue("collation_database", "utf8_general_ci");
    v.setValue("init_connect", "");
    v.setValue("interactive_timeout", "28800");
    v.setValue("wait_timeout", "28800");
    v.setValue("net_write_timeout", "60");
    v.setValue("net_buffer_length", "16384");
    v.setValue("max_allowed_packet", "16777216");
    v.setValue("lower_case_table_names", "0");
    v.setValue("sql_mode", "");
    v.setValue("system_time_zone", java.util.TimeZone.getDefault().getID());
    v.setValue("time_zone", "SYSTEM");
    v.setValue("tx_isolation", "REPEATABLE-READ");
    v.setValue("transaction_isolation", "REPEATABLE-READ");
    v.setValue("tx_read_only", "0");
    v.setValue("transaction_read_only", "0");
    v.setValue("query_cache_size", "0");
    v.setValue("query_cache_type", "OFF");
    v.setValue("performance_schema", "0");
    v.setValue("license", "Commercial");
    return v;
  }

  SystemVariables() {
  }

  /** A copy of another set (a session starts with the global values). */
  SystemVariables(SystemVariables source) {
    values.putAll(source.values);
  }

  /** The names, sorted. */
  public String[] getNames() {
    return values.keySet().toArray(new String[0]);
  }

  /** The value, or null when the variable is not set. */
  public String getValue(String name) {
    return values.get(strip(name));
  }

  public void setValue(String name, String value) {
    values.put(strip(name), value);
  }

  public boolean hasVariable(String name) {
    return values.containsKey(strip(name));
  }

  /** The name without its @@ / @@session. / @@global. prefix. */
  private static String strip(String name) {
    String n = name == null ? "" : name.trim();
    if (n.startsWith("@@")) {
      n = n.substring(2);
      int dot = n.indexOf('.');
      if (dot > 0 && (n.substring(0, dot).equalsIgnoreCase("session")
          || n.substring(0, dot).equalsIgnoreCase("global") || n.substring(0, dot).equalsIgnoreCase("local"))) {
        n = n.substring(dot + 1);
      }
    }
    return n;
  }
}
