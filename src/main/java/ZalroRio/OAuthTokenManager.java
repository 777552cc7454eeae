package ZalroRio;

/**
 * Keeps a connection's OAuth 1.0a token state. OAuth is on when the connection has the app's
 * consumer key (OAuthClientId). authorize, run before each call that reaches the source, makes
 * the access token the operations sign with available as the connection's OAuthAccessToken /
 * OAuthAccessTokenSecret properties and records it as the persisted token state
 * (_persist_oauthaccesstoken, _persist_oauthaccesstokensecret, _persist_token_timestamp,
 * _persist_oauthexpiresin, _persist_oauthrefreshtoken): a token set on the connection replaces
 * the persisted one, and a persisted token is used when the connection has none. Without any
 * token the call goes on unsigned by a token (as GetOAuthAuthorizationURL/GetOAuthAccessToken,
 * which obtain one, need), and the source answers whether it accepts it.
 */
public class OAuthTokenManager {
  private final MetadataConnection connection;

  public OAuthTokenManager(MetadataConnection connection) {
    this.connection = connection;
  }

  private String get(String key) {
    String v = connection.getProperty(key);
    return v == null ? "" : v;
  }

  public boolean isOAuthEnabled() {
    return !StringUtils.isNullOrEmpty(get("oauthclientid"));
  }

  public void authorize() throws CacheException {
    String token = get("oauthaccesstoken");
    String secret = get("oauthaccesstokensecret");
    if (token.length() == 0) {
      token = get("_persist_oauthaccesstoken");
      secret = get("_persist_oauthaccesstokensecret");
      if (token.length() == 0) {
        return;
      }
      connection.setProperty("oauthaccesstoken", token);
      connection.setProperty("oauthaccesstokensecret", secret);
    }
    if (!token.equals(get("_persist_oauthaccesstoken")) || !secret.equals(get("_persist_oauthaccesstokensecret"))) {
      connection.setProperty("_persist_oauthaccesstoken", token);
      connection.setProperty("_persist_oauthaccesstokensecret", secret);
      connection.setProperty("_persist_token_timestamp", String.valueOf(System.currentTimeMillis()));
      String expiresIn = get("oauthexpiresin");
      connection.setProperty("_persist_oauthexpiresin", expiresIn.length() == 0 ? "-1" : expiresIn);
      connection.setProperty("_persist_oauthrefreshtoken", get("oauthrefreshtoken"));
    }
  }
}
