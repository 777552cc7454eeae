package ZalroRio;

/**
 * magentoadoTestConnection: one authenticated GET (the first product) with the connection's
 * base URL and OAuth keys; a refused key or an unreachable store is thrown.
 */
public class MagentoadoTestConnection extends OperationBase implements ItemReference {
  public void execute(ConnectionContext context) throws CacheException {
    initialize(context);
    send("GET", RestApiClient.apiBaseUrl.get() + "products?limit=1", null);
  }
}
