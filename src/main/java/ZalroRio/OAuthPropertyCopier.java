package ZalroRio;

/**
 * Puts a Magento connection's properties into an operation's config under the names the HTTP
 * and OAuth code reads (RestApiClient.initialize): BaseApiUrl as it is; OAuthClientId and
 * OAuthClientSecret as client_id and client_secret, OAuthAccessToken and OAuthAccessTokenSecret
 * as token and token_secret, OAuthVerifier as verifier, CallbackURL as callback_url; and
 * Magento's OAuth 1.0a endpoints under the base URL: request_token_url (/oauth/initiate),
 * authorize_url (/admin/oauth_authorize) and access_token_url (/oauth/token). Only properties
 * the connection sets are copied.
 */
public class OAuthPropertyCopier {
  private static final String[][] NAMES = {
      {"BaseApiUrl", "BaseApiUrl"},
      {"OAuthClientId", "client_id"},
      {"OAuthClientSecret", "client_secret"},
      {"OAuthAccessToken", "token"},
      {"OAuthAccessTokenSecret", "token_secret"},
      {"OAuthVerifier", "verifier"},
      {"CallbackURL", "callback_url"},
  };

  private OAuthPropertyCopier() {
  }

  public static void applyConnectionProperties(ConnectionContext context, ColumnInfo connection,
      ColumnInfo config) throws CacheException {
    for (String[] name : NAMES) {
      String value = connection.get(name[0]);
      if (!StringUtils.isEmpty(value)) {
        config.set(name[1], value);
      }
    }
    String base = connection.get("BaseApiUrl");
    if (!StringUtils.isEmpty(base)) {
      base = base.replaceAll("/+$", "");
      config.set("request_token_url", base + "/oauth/initiate");
      config.set("authorize_url", base + "/admin/oauth_authorize");
      config.set("access_token_url", base + "/oauth/token");
    }
  }
}
