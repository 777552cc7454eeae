package ZalroRio;

import java.util.Hashtable;

/**
 * Creates the QueryProcessor of a connection from its properties: the database of its cache
 * properties (CacheDriver or CacheProvider, CacheConnection, CacheDbType).
 */
public class QueryProcessorFactory {
  private static final QueryProcessorFactory instance = new QueryProcessorFactory();

  public static QueryProcessorFactory getInstance() {
    return instance;
  }

  public QueryProcessor create(Hashtable<String, String> properties) throws Exception {
    String driver = properties.get("cachedriver");
    if (StringUtils.isNullOrEmpty(driver)) {
      driver = properties.get("cacheprovider");
    }
    DriverType type = DriverType.Generic;
    for (DriverType t : DriverType.values()) {
      if (t.name().equalsIgnoreCase(properties.get("cachedbtype"))) {
        type = t;
      }
    }
    return new QueryProcessor(driver, properties.get("cacheconnection"), type, new CacheOptions());
  }
}
