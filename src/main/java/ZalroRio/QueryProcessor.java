package ZalroRio;

/**
 * A database that answers the connection's queries itself (ProviderConfig's QueryProcessor):
 * a CacheDatabase kept open while the connection is.
 */
public class QueryProcessor extends CacheDatabase {
  public MetadataConnection owner;

  public QueryProcessor(String driver, String connectionString, DriverType driverType, CacheOptions options) throws Exception {
    super(driver, connectionString, driverType, options);
  }

  public void setConnection(MetadataConnection connection) {
    this.logger = connection;
  }

  public void open() throws Exception {
    openConnection();
  }

  public void close() throws Exception {
    closeConnection();
  }
}
