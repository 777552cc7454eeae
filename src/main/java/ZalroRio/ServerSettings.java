package ZalroRio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The server's settings file (a properties file):
 * <pre>
 * server.host=127.0.0.1             address to listen on
 * server.port=3307                  port to listen on
 * user.NAME=PASSWORD                an account the server accepts (one line each)
 * database.NAME.PROPERTY=VALUE      a database the server offers, with the driver connection
 *                                   properties its MetadataConnection is opened with
 * server.maxconnections=100         optional
 * server.logdirectory=DIR           optional: the connection log (ConnectionLogger)
 * </pre>
 */
class ServerSettings {
  /** The settings file shipped with the program. */
  static final String DEFAULT_RESOURCE = "server.properties";

  private final String host;
  private final int port;
  private final int maxConnections;
  private final String logDirectory;
  private final Map<String, String> users = new LinkedHashMap<>();
  private final Map<String, Database> databases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /** A database the server offers and the driver properties it is opened with. */
  static class Database {
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    Database(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /** The name the connector knows the database by: the name in the settings. */
    public String getPhysicalName() {
      return name;
    }

    public Map<String, String> getProperties() {
      return Collections.unmodifiableMap(properties);
    }
  }

  ServerSettings(Properties props) {
    host = props.getProperty("server.host", "127.0.0.1").trim();
    port = StringUtils.toInt(props.getProperty("server.port", "3306").trim(), 3306);
    maxConnections = StringUtils.toInt(props.getProperty("server.maxconnections", "100").trim(), 100);
    logDirectory = props.getProperty("server.logdirectory", "").trim();
    List<String> names = new ArrayList<>(props.stringPropertyNames());
    Collections.sort(names);
    for (String key : names) {
      String value = props.getProperty(key).trim();
      if (key.startsWith("user.") && key.length() > 5) {
        users.put(key.substring(5), value);
      } else if (key.startsWith("database.")) {
        int dot = key.indexOf('.', 9);
        if (dot > 9 && dot < key.length() - 1) {
          String name = key.substring(9, dot);
          databases.computeIfAbsent(name, Database::new).properties.put(key.substring(dot + 1), value);
        }
      }
    }
  }

  /** Reads a settings file. */
  static ServerSettings load(String path) throws IOException {
    try (InputStream in = new FileInputStream(path)) {
      return read(in);
    }
  }

  /** Reads the settings file shipped with the program. */
  static ServerSettings loadDefault() throws IOException {
    try (InputStream in = ServerSettings.class.getResourceAsStream("/" + DEFAULT_RESOURCE)) {
      if (in == null) {
        throw new IOException("The settings resource " + DEFAULT_RESOURCE + " is missing.");
      }
      return read(in);
    }
  }

  private static ServerSettings read(InputStream in) throws IOException {
    Properties props = new Properties();
    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    return new ServerSettings(props);
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public String getLogDirectory() {
    return logDirectory;
  }

  /** The password of an account, or null when the server does not accept the user. */
  public String getPassword(String user) {
    return users.get(user);
  }

  /** The databases' names, sorted. */
  public String[] getDatabaseNames() {
    return databases.keySet().toArray(new String[0]);
  }

  /** The database by name (case-insensitive), or null when the server does not offer it. */
  public Database lookupDatabase(String name) {
    return name == null ? null : databases.get(name);
  }
}
