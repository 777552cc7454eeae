package ZalroRio;

/**
 * Renders parsed commands of the driver's SQL for one cache database (CacheConnector's
 * dialect); the provider name is the cache's JDBC driver class.
 */
public class SqlGenerator {
  private final Dialect dialect;
  private final String providerName;

  public SqlGenerator(Dialect dialect, String providerName) {
    this.dialect = dialect;
    this.providerName = providerName == null ? "" : providerName;
  }

  public String generate(NameUtils command) {
    return dialect.translate(command);
  }

  public String getProviderName() {
    return providerName;
  }
}
