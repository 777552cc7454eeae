package ZalroRio;

/**
 * The OAuth settings of the operation's connection (see OAuthSettings.fromSettings).
 */
public class OAuthSupport {
  private OAuthSupport() {
  }

  public static OAuthSettings getSettings(ConnectionContext context) throws CacheException {
    return OAuthSettings.fromSettings(context);
  }
}
