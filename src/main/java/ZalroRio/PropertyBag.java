package ZalroRio;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one client session that the command handler reads and changes: the databases
 * it may use and the one selected, its variables, its user and connection id.
 *
 * The selected database is kept under two names: the catalog is the name the client sees
 * (and getDatabaseName() returns), the database is the physical name the connector is asked
 * for (ConnectorRegistry.lookupDatabase(name).getPhysicalName()).
 */
class PropertyBag {
  private final String[] databaseNames;
  private final String connectionKey;
  private final int connectionId;
  private final UserPrincipal currentUser;
  private final SystemVariables globalVariables;
  private final SystemVariables sessionVariables;
  private final Map<String, String> serverInfo = new HashMap<>();
  private final Map<String, String> sessionState = new HashMap<>();
  private final SessionTime sessionTime = new SessionTime(System.currentTimeMillis());
  private String catalog = "";
  private String database = "";
  private String schema = "";

  PropertyBag(String[] databaseNames, String connectionKey, int connectionId,
      UserPrincipal currentUser, SystemVariables globalVariables) {
    this.databaseNames = databaseNames == null ? new String[0] : databaseNames;
    this.connectionKey = connectionKey;
    this.connectionId = connectionId;
    this.currentUser = currentUser;
    this.globalVariables = globalVariables;
    this.sessionVariables = new SystemVariables(globalVariables);
    serverInfo.put(SystemVariables.VERSION, globalVariables.getValue(SystemVariables.VERSION));
    serverInfo.put(SystemVariables.VERSION_COMMENT,
        globalVariables.getValue(SystemVariables.VERSION_COMMENT));
    sessionState.put("last_insert_id", "0");
  }

  /** The names of the databases the server offers. */
  public String[] getDatabaseNames() {
    return databaseNames.clone();
  }

  /** The selected database as the client named it ("" when none). */
  public String getDatabaseName() {
    return catalog;
  }

  public String getCatalog() {
    return catalog;
  }

  public void setCatalog(String catalog) {
    this.catalog = catalog == null ? "" : catalog;
  }

  /** The physical name of the selected database ("" when none). */
  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database == null ? "" : database;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema == null ? "" : schema;
  }

  /** The key under which the connector keeps this session's driver connections. */
  public String getConnectionKey() {
    return connectionKey;
  }

  public String getConnectionId() {
    return "" + connectionId;
  }

  public UserPrincipal getCurrentUser() {
    return currentUser;
  }

  public SystemVariables getSessionVariables() {
    return sessionVariables;
  }

  public SystemVariables getGlobalVariables() {
    return globalVariables;
  }

  /** The server's description: version and version_comment. */
  public Map<String, String> getServerInfo() {
    return serverInfo;
  }

  /** Values the session keeps between statements, such as last_insert_id. */
  public Map<String, String> getSessionState() {
    return sessionState;
  }

  public SessionTime getSessionTime() {
    return sessionTime;
  }
}
