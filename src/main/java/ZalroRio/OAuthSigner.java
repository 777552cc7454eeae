package ZalroRio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a (RFC 5849) request signing and the token requests, from the settings OAuthSettings
 * holds: client_id/client_secret are the client (consumer) credentials, token/token_secret the
 * token credentials, sign_method HMAC-SHA1 (default), RSA-SHA1 or PLAINTEXT. The signature base
 * string takes the request's query parameters and, as a form body, the settings' post data.
 * With OAuth version 2.x the header is "Bearer token".
 *
 * The token requests: getRequestToken POSTs to request_token_url with the callback_url (or
 * "oob") and returns the temporary credentials; getAuthorizationUrl gives the authorize_url the
 * user opens with them; getAccessToken POSTs to access_token_url with the temporary token,
 * its secret and the verifier, and returns the token credentials.
 */
public class OAuthSigner {
  private static final SecureRandom RANDOM = new SecureRandom();

  private OAuthSigner() {
  }

  /** The Authorization header value for the request. */
  public static String sign(OAuthSettings settings, String method, String url) throws CacheException {
    return sign(settings, method, url, System.currentTimeMillis() / 1000L);
  }

  /** The Authorization header value for the request, with the given timestamp (seconds). */
  public static String sign(OAuthSettings settings, String method, String url, long timestamp) throws CacheException {
    if (settings.getVersion().startsWith("2")) {
      return "Bearer " + settings.getToken();
    }
    List<String[]> oauth = new ArrayList<String[]>();
    oauth.add(new String[] {"oauth_consumer_key", settings.getClientId()});
    if (!StringUtils.isEmpty(settings.getToken())) {
      oauth.add(new String[] {"oauth_token", settings.getToken()});
    }
    oauth.add(new String[] {"oauth_signature_method", methodName(settings.getSignMethod())});
    oauth.add(new String[] {"oauth_timestamp", String.valueOf(timestamp)});
    oauth.add(new String[] {"oauth_nonce", StringUtils.isEmpty(settings.getNonce())
        ? Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) : settings.getNonce()});
    Map<?, ?> extra = settings.getParams();
    for (Map.Entry<?, ?> p : extra.entrySet()) {
      String name = String.valueOf(p.getKey());
      if (name.startsWith("oauth_")) {
        oauth.add(new String[] {name, String.valueOf(p.getValue())});
      }
    }

    String signature = signature(settings, method, url, oauth);
    oauth.add(new String[] {"oauth_signature", signature});
    StringBuilder header = new StringBuilder("OAuth ");
    for (int i = 0; i < oauth.size(); i++) {
      header.append(i == 0 ? "" : ",").append(encode(oauth.get(i)[0])).append("=\"")
          .append(encode(oauth.get(i)[1])).append('"');
    }
    return header.toString();
  }

  /** The signature base string of RFC 5849 section 3.4.1. */
  public static String baseString(String method, String url, List<String[]> oauthParams, String formBody) {
    URI uri = URI.create(url);
    String scheme = uri.getScheme().toLowerCase();
    String host = uri.getHost().toLowerCase();
    int port = uri.getPort();
    boolean defaultPort = port < 0 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    String baseUri = scheme + "://" + host + (defaultPort ? "" : ":" + port) + path;

    List<String> pairs = new ArrayList<String>();
    for (String[] p : decodeForm(uri.getRawQuery())) {
      pairs.add(encode(p[0]) + "=" + encode(p[1]));
    }
    for (String[] p : decodeForm(formBody)) {
      pairs.add(encode(p[0]) + "=" + encode(p[1]));
    }
    for (String[] p : oauthParams) {
      if (!p[0].equals("realm") && !p[0].equals("oauth_signature")) {
        pairs.add(encode(p[0]) + "=" + encode(p[1]));
      }
    }
    Collections.sort(pairs, (a, b) -> {
      String[] x = a.split("=", 2);
      String[] y = b.split("=", 2);
      int byName = x[0].compareTo(y[0]);
      return byName != 0 ? byName : x[1].compareTo(y[1]);
    });
    return method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(String.join("&", pairs));
  }

  private static String signature(OAuthSettings settings, String method, String url, List<String[]> oauth) {
    String key = encode(settings.getClientSecret()) + "&" + encode(settings.getTokenSecret());
    if (settings.getSignMethod() == OAuthSettings.SIGN_PLAINTEXT) {
      return key;
    }
    String base = baseString(method, url, oauth, settings.getPostData());
    try {
      if (settings.getSignMethod() == OAuthSettings.SIGN_RSA_SHA1) {
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(privateKey(settings));
        rsa.update(base.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(rsa.sign());
      }
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    } catch (CacheException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CacheException("OAuthSigner", "Unable to sign the request: " + ErrorCodeException.messageOf(ex));
    }
  }

  /**
   * The RSA-SHA1 key: the client secret as a PKCS#8 PEM key, or the key in the certificate store
   * (jwt_cert_store, PKCS12 or JKS, with jwt_cert_store_password).
   */
  private static PrivateKey privateKey(OAuthSettings settings) throws Exception {
    String secret = settings.getClientSecret();
    if (secret.contains("BEGIN PRIVATE KEY")) {
      String body = secret.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
    }
    if (StringUtils.isEmpty(settings.getJwtCertStore()) || !new File(settings.getJwtCertStore()).isFile()) {
      throw new CacheException("OAuthSigner", "RSA-SHA1 needs a PKCS#8 private key as the client secret or a certificate store.");
    }
    char[] password = settings.getJwtCertStorePassword().toCharArray();
    for (String type : new String[] {"PKCS12", "JKS"}) {
      try (InputStream in = new FileInputStream(settings.getJwtCertStore())) {
        KeyStore store = KeyStore.getInstance(type);
        store.load(in, password);
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
          String alias = aliases.nextElement();
          if (store.isKeyEntry(alias)) {
            return (PrivateKey) store.getKey(alias, password);
          }
        }
      } catch (java.io.IOException | java.security.GeneralSecurityException notThisType) {
        // try the next type
      }
    }
    throw new CacheException("OAuthSigner", "No private key was found in " + settings.getJwtCertStore() + ".");
  }

  // ---------------------------------------------------------------- token requests

  /** Asks request_token_url for temporary credentials (oauth_token, oauth_token_secret...). */
  public static Hashtable<String, String> getRequestToken(OAuthSettings settings) throws CacheException {
    if (StringUtils.isEmpty(settings.getRequestTokenUrl())) {
      throw new CacheException("OAuthSigner", "The request_token_url setting is required.");
    }
    OAuthSettings request = copyFor(settings, "", "");
    request.getParams().put("oauth_callback",
        StringUtils.isEmpty(settings.getCallbackUrl()) ? "oob" : settings.getCallbackUrl());
    Hashtable<String, String> reply = tokenRequest(request, settings.getRequestTokenUrl(), settings);
    settings.setToken(reply.get("oauth_token"));
    settings.setTokenSecret(reply.get("oauth_token_secret"));
    return reply;
  }

  /** The URL the user opens to authorize the temporary token. */
  public static String getAuthorizationUrl(OAuthSettings settings, String requestToken) throws CacheException {
    if (StringUtils.isEmpty(settings.getAuthorizeUrl())) {
      throw new CacheException("OAuthSigner", "The authorize_url setting is required.");
    }
    String url = settings.getAuthorizeUrl();
    return url + (url.contains("?") ? "&" : "?") + "oauth_token=" + encode(requestToken);
  }

  /**
   * Trades the temporary credentials (token, token_secret) and the verifier for the token
   * credentials, which it also puts into the settings.
   */
  public static Hashtable<String, String> getAccessToken(OAuthSettings settings) throws CacheException {
    if (StringUtils.isEmpty(settings.getAccessTokenUrl())) {
      throw new CacheException("OAuthSigner", "The access_token_url setting is required.");
    }
    OAuthSettings request = copyFor(settings, settings.getToken(), settings.getTokenSecret());
    if (!StringUtils.isEmpty(settings.getVerifier())) {
      request.getParams().put("oauth_verifier", settings.getVerifier());
    }
    Hashtable<String, String> reply = tokenRequest(request, settings.getAccessTokenUrl(), settings);
    settings.setToken(reply.get("oauth_token"));
    settings.setTokenSecret(reply.get("oauth_token_secret"));
    return reply;
  }

  private static OAuthSettings copyFor(OAuthSettings settings, String token, String tokenSecret) {
    OAuthSettings copy = new OAuthSettings();
    copy.setClientId(settings.getClientId());
    copy.setClientSecret(settings.getClientSecret());
    copy.setSignMethod(settings.getSignMethod());
    copy.setJwtCertStore(settings.getJwtCertStore());
    copy.setJwtCertStorePassword(settings.getJwtCertStorePassword());
    copy.setToken(token);
    copy.setTokenSecret(tokenSecret);
    copy.setParams(new Hashtable());
    return copy;
  }

  private static Hashtable<String, String> tokenRequest(OAuthSettings request, String url, OAuthSettings settings) {
    ConnectionContext context = settings.getSettings();
    HttpConnector http = context != null ? new HttpConnector(context.getConnection()) : new HttpConnector();
    http.setAuthorization(sign(request, "POST", url));
    http.setContentType("application/x-www-form-urlencoded");
    String text;
    try {
      text = http.post(url);
    } catch (HttpRequestException ex) {
      settings.setResponseCode(http.getStatusCode());
      throw new CacheException("OAuthSigner", "The token request to " + url + " failed: " + ex.getMessage()
          + (StringUtils.isEmpty(http.getResponseText()) ? "" : " " + http.getResponseText()));
    }
    settings.setResponseCode(http.getStatusCode());
    Hashtable<String, String> reply = new Hashtable<String, String>();
    for (String[] p : decodeForm(text == null ? "" : text.trim())) {
      reply.put(p[0], p[1]);
    }
    if (!reply.containsKey("oauth_token") || !reply.containsKey("oauth_token_secret")) {
      throw new CacheException("OAuthSigner", "The reply of " + url + " carries no oauth_token and oauth_token_secret: " + text);
    }
    return reply;
  }

  // ---------------------------------------------------------------- encoding

  /** Percent-encoding of RFC 5849 section 3.6 (unreserved characters stay). */
  public static String encode(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        sb.append(c);
      } else {
        sb.append('%').append(String.format("%02X", (int) c));
      }
    }
    return sb.toString();
  }

  private static List<String[]> decodeForm(String form) {
    List<String[]> result = new ArrayList<String[]>();
    if (StringUtils.isEmpty(form)) {
      return result;
    }
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      result.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
    }
    return result;
  }

  private static String methodName(int method) {
    switch (method) {
      case OAuthSettings.SIGN_RSA_SHA1: return "RSA-SHA1";
      case OAuthSettings.SIGN_PLAINTEXT: return "PLAINTEXT";
      default: return "HMAC-SHA1";
    }
  }
}
