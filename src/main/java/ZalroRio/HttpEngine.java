package ZalroRio;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The HTTP client under HttpConnector, over the JDK's java.net.http.HttpClient.
 *
 * HttpConnector sets the request (url, method, body, headers, cookies, auth, proxy, TLS) through
 * the setters and config("Key=Value"), then calls get/head/put/post. The reply's status line,
 * headers, cookies and body come back through the HttpEventListener events and through
 * getTransferredData()/getTransferredHeaders(). A status of 400 or more fires onErrorStatus and
 * throws an HttpRequestException that keeps the status and the body (the body also stays in
 * getTransferredData()).
 *
 * Auth schemes: 0 Basic (sent with the request), 1 Digest (answered on the server's 401
 * challenge), 3 none, and any "Authorization" set through config. NTLM (4), Negotiate (5), SOCKS
 * firewalls, an SSL connection to the proxy itself and binding to a local address are beyond
 * java.net.http and are refused with an error.
 */
public class HttpEngine {
  public static final int AUTH_BASIC = 0;
  public static final int AUTH_DIGEST = 1;
  public static final int AUTH_PROPRIETARY = 2;
  public static final int AUTH_NONE = 3;
  public static final int AUTH_NTLM = 4;
  public static final int AUTH_NEGOTIATE = 5;

  public static final int FIREWALL_NONE = 0;
  public static final int FIREWALL_TUNNEL = 1;
  public static final int FIREWALL_SOCKS4 = 2;
  public static final int FIREWALL_SOCKS5 = 3;

  private static final int CHUNK = 65536;

  private HttpEventListener listener;
  private final Map<String, String> settings = new HashMap<String, String>();
  private final Map<String, String> cookies = new LinkedHashMap<String, String>();

  private String url;
  private String httpMethod = "GET";
  private byte[] postData;
  private InputStream postDataStream;
  private boolean bodyPending = false;
  private String otherHeaders = "";
  private String requestHeaders = "";
  private String contentType = "";
  private String referer = "";
  private String userAgent = "";
  private int followRedirects = 0;
  private int timeout = 60;
  private boolean enabled = true;
  private int authScheme = AUTH_BASIC;
  private String user = "";
  private String password = "";
  private String proxyHost = "";
  private int proxyPort = 80;
  private int proxyAuthScheme = AUTH_BASIC;
  private String proxyUser = "";
  private String proxyPassword = "";
  private int proxySSL = 0;
  private String firewallHost = "";
  private int firewallPort = 0;
  private String firewallUser = "";
  private String firewallPassword = "";
  private int firewallType = FIREWALL_NONE;
  private String localHost = "";
  private String sslCertStore = "";
  private int clientCertType = -1;
  private String clientCertStore = "";
  private String clientCertPassword = "";
  private String clientCertSubject = "*";
  private long startByte = 0;

  private HttpClient client;
  private int connectionState = 0;
  private byte[] transferredData;
  private StringBuilder transferredHeaders = new StringBuilder();
  private String statusLine = "";
  private String sentHeaders = "";
  private long bytesTransferred = 0;

  public HttpEngine(HttpEventListener listener) {
    this.listener = listener;
  }

  // ---------------------------------------------------------------- settings

  /**
   * "Key=Value" sets an option and returns ""; "Key" returns its value ("" when unset).
   * Values in double quotes lose the quotes. BytesTransferred and SentHeaders report the last
   * request.
   */
  public String config(String option) {
    if (option == null) {
      return "";
    }
    int eq = option.indexOf('=');
    if (eq < 0) {
      String key = option.trim().toLowerCase(Locale.ROOT);
      if (key.equals("bytestransferred")) {
        return String.valueOf(bytesTransferred);
      }
      if (key.equals("sentheaders")) {
        return sentHeaders;
      }
      if (key.equals("useragent")) {
        return userAgent;
      }
      String value = settings.get(key);
      return value == null ? "" : value;
    }
    String key = option.substring(0, eq).trim().toLowerCase(Locale.ROOT);
    String value = option.substring(eq + 1).trim();
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    if (key.equals("useragent")) {
      userAgent = value;
    } else {
      settings.put(key, value);
    }
    if (key.equals("sslenabledprotocols") || key.equals("httpversion")) {
      client = null;
    }
    return "";
  }

  public void setEventListener(HttpEventListener listener) {
    this.listener = listener;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public void setHttpMethod(String method) {
    this.httpMethod = StringUtils.isEmpty(method) ? "GET" : method.toUpperCase(Locale.ROOT);
  }

  /** The body of the next request (kept afterwards for the log). */
  public void setPostData(byte[] data) {
    this.postData = data;
    this.postDataStream = null;
    this.bodyPending = data != null;
  }

  public byte[] getPostData() {
    return postData;
  }

  /** The body of the next request, read from the stream when it is sent. */
  public void setPostDataStream(InputStream stream) {
    this.postDataStream = stream;
    this.bodyPending = stream != null;
  }

  /** Extra request headers, "Name: value" lines joined by CRLF. */
  public void setOtherHeaders(String headers) {
    this.otherHeaders = headers == null ? "" : headers;
  }

  /** Request headers given as one block of "Name: value" lines; sent beside the other headers. */
  public void setRequestHeaders(String headers) {
    this.requestHeaders = headers == null ? "" : headers;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType == null ? "" : contentType;
  }

  public String getContentType() {
    return contentType;
  }

  public void setReferer(String referer) {
    this.referer = referer == null ? "" : referer;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent == null ? "" : userAgent;
  }

  /** 0 never, 1 always, 2 only to the same scheme. */
  public void setFollowRedirects(int mode) {
    this.followRedirects = mode;
    client = null;
  }

  /** Seconds to wait for the connection and for the reply; 0 waits without limit. */
  public void setTimeout(int seconds) {
    this.timeout = seconds;
    client = null;
  }

  /** When false, the engine sends nothing. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setAuthScheme(int scheme) {
    this.authScheme = scheme;
  }

  public int getAuthScheme() {
    return authScheme;
  }

  public void setUser(String user) {
    this.user = user == null ? "" : user;
  }

  public String getUser() {
    return user;
  }

  public void setPassword(String password) {
    this.password = password == null ? "" : password;
  }

  public String getPassword() {
    return password;
  }

  public void setProxy(String host, int port) {
    this.proxyHost = host == null ? "" : host;
    this.proxyPort = port > 0 ? port : 80;
    client = null;
  }

  public void setProxyAuthScheme(int scheme) {
    this.proxyAuthScheme = scheme;
    client = null;
  }

  public void setProxyUser(String user) {
    this.proxyUser = user == null ? "" : user;
    client = null;
  }

  public void setProxyPassword(String password) {
    this.proxyPassword = password == null ? "" : password;
    client = null;
  }

  /** 0 automatic, 1 always (SSL to the proxy), 2 never, 3 tunnel. */
  public void setProxySSL(int mode) {
    this.proxySSL = mode;
  }

  public void resetFirewall() {
    firewallHost = "";
    firewallPort = 0;
    firewallUser = "";
    firewallPassword = "";
    firewallType = FIREWALL_NONE;
    client = null;
  }

  public void setFirewallHost(String host) {
    this.firewallHost = host == null ? "" : host;
    client = null;
  }

  public void setFirewallPort(int port) {
    this.firewallPort = port;
    client = null;
  }

  public void setFirewallUser(String user) {
    this.firewallUser = user == null ? "" : user;
    client = null;
  }

  public void setFirewallPassword(String password) {
    this.firewallPassword = password == null ? "" : password;
    client = null;
  }

  /** 0 none, 1 tunnel (an HTTP CONNECT proxy), 2 SOCKS4, 3 SOCKS5. */
  public void setFirewallType(int type) {
    this.firewallType = type;
    client = null;
  }

  public void setLocalHost(String host) {
    this.localHost = host == null ? "" : host;
  }

  /** Certificates trusted beside the JDK's: a PEM/DER certificate file, PEM text or a key store. */
  public void setSSLCertStore(String store) {
    this.sslCertStore = store == null ? "" : store;
    client = null;
  }

  /**
   * The client certificate: type (StringUtils.parseCertStoreType), the store (file, or base64
   * for the *BLOB types), its password and the subject to pick ("*" for the first).
   */
  public void setSSLClientCert(int type, String store, String password, String subject) {
    this.clientCertType = type;
    this.clientCertStore = store == null ? "" : store;
    this.clientCertPassword = password == null ? "" : password;
    this.clientCertSubject = StringUtils.isEmpty(subject) ? "*" : subject;
    client = null;
  }

  public void addCookie(String name, String value) {
    cookies.put(name, value == null ? "" : value);
  }

  /** Adds a header to the reply as if it had been received (test replay). */
  public void addResponseHeader(String name, String value) {
    transferredHeaders.append(name).append(": ").append(value).append("\r\n");
    fire(l -> l.onHeader(name, value));
  }

  /** Asks for the body from this byte on (a Range request); 0 for the whole body. */
  public void setStartByte(long startByte) {
    this.startByte = startByte;
  }

  public byte[] getTransferredData() {
    return transferredData;
  }

  /** The reply headers, "Name: value" lines each ended by CRLF. */
  public String getTransferredHeaders() {
    return transferredHeaders.toString();
  }

  /** "HTTP/1.1 200 OK" for the last reply, or "" before any. */
  public String getStatusLine() {
    return statusLine;
  }

  /** 1 while a kept-alive connection to the server may be reused, else 0. */
  public int getConnectionState() {
    return connectionState;
  }

  // ---------------------------------------------------------------- requests

  public void get(String url) {
    send("GET", url);
  }

  public void head(String url) {
    send("HEAD", url);
  }

  public void put(String url) {
    send("PUT", url);
  }

  /** Sends the method set by setHttpMethod (POST when it is GET or HEAD): POST, PATCH, DELETE... */
  public void post(String url) {
    String method = httpMethod;
    if (method.equals("GET") || method.equals("HEAD")) {
      method = "POST";
    }
    send(method, url);
  }

  public void disconnect() {
    boolean wasConnected = connectionState == 1;
    connectionState = 0;
    client = null;
    if (wasConnected) {
      fire(l -> l.onClosed(0, ""));
    }
  }

  public void shutdown(boolean force) {
    disconnect();
  }

  public void dispose() {
    connectionState = 0;
    client = null;
    listener = null;
    transferredData = null;
    postData = null;
    postDataStream = null;
  }

  private void send(String method, String target) {
    if (!enabled) {
      throw new HttpRequestException("The HTTP engine is disabled.");
    }
    if (StringUtils.isEmpty(target)) {
      throw new HttpRequestException("No URL was given for the request.");
    }
    this.url = target;
    transferredData = null;
    transferredHeaders = new StringBuilder();
    statusLine = "";
    bytesTransferred = 0;
    checkSupported();

    URI uri;
    try {
      uri = URI.create(target.trim());
    } catch (IllegalArgumentException ex) {
      throw new HttpRequestException("The URL " + target + " is not valid: " + ex.getMessage());
    }
    if (uri.getScheme() == null || !(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
      throw new HttpRequestException("The URL must begin with http:// or https://: " + target);
    }

    byte[] body = readBody();
    boolean hasBody = body != null && body.length > 0 && !method.equals("HEAD");
    try {
      HttpResponse<byte[]> response = exchange(method, uri, hasBody ? body : null, null);
      if (response.statusCode() == 401 && authScheme == AUTH_DIGEST && !StringUtils.isEmpty(user)) {
        String challenge = response.headers().firstValue("WWW-Authenticate").orElse("");
        if (challenge.toLowerCase(Locale.ROOT).startsWith("digest")) {
          String digest = digestAuthorization(challenge, method, uri);
          response = exchange(method, uri, hasBody ? body : null, digest);
        }
      }
      handleResponse(response);
    } finally {
      bodyPending = false;
      postDataStream = null;
    }
  }

  private void checkSupported() {
    if (authScheme == AUTH_NTLM || authScheme == AUTH_NEGOTIATE) {
      if (StringUtils.isEmpty(settings.get("authorization"))) {
        throw new HttpRequestException((authScheme == AUTH_NTLM ? "NTLM" : "Negotiate (Kerberos)")
            + " authentication is not supported by this HTTP engine (java.net.http); use Basic or Digest, or set the Authorization header.");
      }
    }
    if (authScheme == AUTH_PROPRIETARY && StringUtils.isEmpty(settings.get("authorization"))) {
      throw new HttpRequestException("The proprietary auth scheme needs the Authorization setting.");
    }
    if (!StringUtils.isEmpty(proxyHost) && (proxyAuthScheme == AUTH_NTLM || proxyAuthScheme == AUTH_NEGOTIATE)) {
      throw new HttpRequestException((proxyAuthScheme == AUTH_NTLM ? "NTLM" : "Negotiate (Kerberos)")
          + " proxy authentication is not supported by this HTTP engine (java.net.http).");
    }
    if (!StringUtils.isEmpty(proxyHost) && proxySSL == 1) {
      throw new HttpRequestException("An SSL connection to the proxy itself (proxy_ssltype=always) is not supported by this HTTP engine (java.net.http).");
    }
    if (!StringUtils.isEmpty(firewallHost) && (firewallType == FIREWALL_SOCKS4 || firewallType == FIREWALL_SOCKS5)) {
      throw new HttpRequestException("SOCKS firewalls are not supported by this HTTP engine (java.net.http); use a tunnel (HTTP CONNECT) proxy.");
    }
    if (!StringUtils.isEmpty(localHost)) {
      throw new HttpRequestException("Binding to the local address " + localHost + " is not supported by this HTTP engine (java.net.http).");
    }
  }

  private byte[] readBody() {
    if (!bodyPending) {
      return null;
    }
    if (postDataStream != null) {
      try {
        postData = postDataStream.readAllBytes();
      } catch (IOException ex) {
        throw new HttpRequestException("Unable to read the request body: " + ex.getMessage());
      }
    }
    return postData;
  }

  private HttpResponse<byte[]> exchange(String method, URI uri, byte[] body, String authorization) {
    HttpRequest request = buildRequest(method, uri, body, authorization);
    boolean retried = false;
    while (true) {
      try {
        fire(l -> l.onProgress(0));
        HttpResponse<byte[]> response = client().send(request, HttpResponse.BodyHandlers.ofByteArray());
        connectionState = "false".equalsIgnoreCase(settings.get("keepalive")) ? 0 : 1;
        return response;
      } catch (HttpConnectTimeoutException ex) {
        connectionState = 0;
        throw new HttpRequestException("Timeout: the connection to " + uri.getHost() + " was not made within " + timeout + " seconds.");
      } catch (HttpTimeoutException ex) {
        connectionState = 0;
        throw new HttpRequestException("Timeout: no reply from " + uri.getHost() + " within " + timeout + " seconds.");
      } catch (IOException ex) {
        boolean[] retry = {false};
        if (!retried && connectionState == 1) {
          fire(l -> l.onRetryDecision(method, retry));
        }
        connectionState = 0;
        if (retry[0]) {
          retried = true;
          continue;
        }
        throw new HttpRequestException("The request to " + uri + " failed: " + ErrorCodeException.messageOf(ex));
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new HttpRequestException("The request to " + uri + " was interrupted.");
      }
    }
  }

  private HttpRequest buildRequest(String method, URI uri, byte[] body, String authorization) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
    if (timeout > 0) {
      builder.timeout(Duration.ofSeconds(timeout));
    }
    LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    if (!StringUtils.isEmpty(userAgent)) {
      headers.put("User-Agent", userAgent);
    }
    headers.put("Accept-Encoding", "gzip, deflate");
    if (!StringUtils.isEmpty(referer)) {
      headers.put("Referer", referer);
    }
    if (body != null && !StringUtils.isEmpty(contentType)) {
      headers.put("Content-Type", contentType);
    }
    if (startByte > 0) {
      headers.put("Range", "bytes=" + startByte + "-");
    }
    if (!cookies.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> c : cookies.entrySet()) {
        if (sb.length() > 0) {
          sb.append("; ");
        }
        sb.append(c.getKey()).append('=').append(c.getValue());
      }
      headers.put("Cookie", sb.toString());
    }
    String auth = settings.get("authorization");
    if (!StringUtils.isEmpty(authorization)) {
      headers.put("Authorization", authorization);
    } else if (!StringUtils.isEmpty(auth)) {
      headers.put("Authorization", auth);
    } else if (authScheme == AUTH_BASIC && !StringUtils.isEmpty(user)) {
      headers.put("Authorization", "Basic " + Base64.getEncoder()
          .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }
    String proxyAuth = settings.get("proxyauthorization");
    if (!StringUtils.isEmpty(proxyHost) && !StringUtils.isEmpty(proxyAuth)) {
      headers.put("Proxy-Authorization", proxyAuth);
    }
    addHeaderLines(headers, requestHeaders);
    addHeaderLines(headers, otherHeaders);

    StringBuilder sent = new StringBuilder();
    sent.append(method).append(' ').append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
    if (uri.getRawQuery() != null) {
      sent.append('?').append(uri.getRawQuery());
    }
    sent.append(" HTTP/1.1\r\nHost: ").append(uri.getHost()).append(uri.getPort() > 0 ? ":" + uri.getPort() : "").append("\r\n");
    for (Map.Entry<String, String> h : headers.entrySet()) {
      try {
        builder.setHeader(h.getKey(), h.getValue());
      } catch (IllegalArgumentException restricted) {
        throw new HttpRequestException("The header " + h.getKey() + " cannot be set: " + restricted.getMessage());
      }
      sent.append(h.getKey()).append(": ")
          .append(h.getKey().equalsIgnoreCase("Authorization") || h.getKey().equalsIgnoreCase("Proxy-Authorization")
              ? "*****" : h.getValue()).append("\r\n");
    }
    if (body != null) {
      sent.append("Content-Length: ").append(body.length).append("\r\n");
    }
    sentHeaders = sent.append("\r\n").toString();

    HttpRequest.BodyPublisher publisher = body == null
        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body);
    builder.method(method, publisher);
    return builder.build();
  }

  private static void addHeaderLines(Map<String, String> headers, String block) {
    if (StringUtils.isEmpty(block)) {
      return;
    }
    for (String line : block.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon <= 0) {
        continue;
      }
      String name = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      if (value.equals("\"\"")) {
        value = "";
      }
      for (String existing : new ArrayList<String>(headers.keySet())) {
        if (existing.equalsIgnoreCase(name)) {
          headers.remove(existing);
        }
      }
      headers.put(name, value);
    }
  }

  private void handleResponse(HttpResponse<byte[]> response) {
    int code = response.statusCode();
    String text = reasonPhrase(code);
    String version = response.version() == HttpClient.Version.HTTP_2 ? "2.0" : "1.1";
    statusLine = "HTTP/" + version + " " + code + " " + text;
    fire(l -> l.onProtocol(statusLine, code, text));
    fire(l -> l.onVersion(version, code, text));
    fire(l -> l.onStatus(code, text));
    fire(l -> l.onProgress(2));

    String encoding = "";
    for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
      String name = header.getKey();
      if (name.startsWith(":")) {
        continue; // HTTP/2 pseudo headers
      }
      for (String value : header.getValue()) {
        transferredHeaders.append(displayName(name)).append(": ").append(value).append("\r\n");
        fire(l -> l.onHeader(displayName(name), value));
        if (name.equalsIgnoreCase("Set-Cookie")) {
          fireCookie(value);
        } else if (name.equalsIgnoreCase("Content-Encoding")) {
          encoding = value.trim().toLowerCase(Locale.ROOT);
        }
      }
    }

    byte[] body = decodeBody(response.body(), encoding);
    transferredData = body;
    bytesTransferred = body.length;
    long chunks = (body.length + CHUNK - 1) / CHUNK;
    for (int i = 0; i < chunks; i++) {
      int from = i * CHUNK;
      byte[] part = java.util.Arrays.copyOfRange(body, from, Math.min(body.length, from + CHUNK));
      long n = i;
      fire(l -> l.onData(1, n, (int) chunks, part));
    }
    fire(l -> l.onTransfer(body.length));
    fire(l -> l.onProgress(3));

    String recordTo = settings.get("recordtofile");
    if (!StringUtils.isEmpty(recordTo)) {
      try (FileOutputStream out = new FileOutputStream(recordTo)) {
        out.write(body);
      } catch (IOException ex) {
        throw new HttpRequestException("Unable to write the reply to " + recordTo + ": " + ex.getMessage());
      }
    }

    if (code >= 400) {
      fire(l -> l.onErrorStatus(code, text));
      throw new HttpRequestException(code, text, code + " " + text, body);
    }
  }

  private void fireCookie(String setCookie) {
    String[] parts = setCookie.split(";");
    int eq = parts[0].indexOf('=');
    if (eq <= 0) {
      return;
    }
    String name = parts[0].substring(0, eq).trim();
    String value = parts[0].substring(eq + 1).trim();
    String expires = "";
    String domain = "";
    String path = "";
    boolean secure = false;
    for (int i = 1; i < parts.length; i++) {
      String attr = parts[i].trim();
      int at = attr.indexOf('=');
      String key = (at < 0 ? attr : attr.substring(0, at)).trim().toLowerCase(Locale.ROOT);
      String val = at < 0 ? "" : attr.substring(at + 1).trim();
      if (key.equals("expires")) {
        expires = val;
      } else if (key.equals("domain")) {
        domain = val;
      } else if (key.equals("path")) {
        path = val;
      } else if (key.equals("secure")) {
        secure = true;
      }
    }
    String e = expires;
    String d = domain;
    String p = path;
    boolean s = secure;
    fire(l -> l.onCookie(name, value, e, d, p, s));
  }

  private static byte[] decodeBody(byte[] body, String encoding) {
    if (body == null) {
      return new byte[0];
    }
    if (body.length == 0 || !(encoding.equals("gzip") || encoding.equals("x-gzip") || encoding.equals("deflate"))) {
      return body;
    }
    try (InputStream in = encoding.equals("deflate")
        ? new InflaterInputStream(new ByteArrayInputStream(body))
        : new GZIPInputStream(new ByteArrayInputStream(body))) {
      return in.readAllBytes();
    } catch (IOException ex) {
      throw new HttpRequestException("Unable to decode the " + encoding + " reply: " + ex.getMessage());
    }
  }

  /** Header names as commonly written (the JDK hands them over in lower case). */
  private static String displayName(String name) {
    StringBuilder sb = new StringBuilder(name.length());
    boolean upper = true;
    for (char c : name.toCharArray()) {
      sb.append(upper ? Character.toUpperCase(c) : c);
      upper = c == '-';
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- the client

  private HttpClient client() {
    if (client != null) {
      return client;
    }
    HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
    if (timeout > 0) {
      builder.connectTimeout(Duration.ofSeconds(timeout));
    }
    builder.followRedirects(followRedirects == 1 ? HttpClient.Redirect.ALWAYS
        : followRedirects == 2 ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);

    String viaHost = proxyHost;
    int viaPort = proxyPort;
    String viaUser = proxyUser;
    String viaPassword = proxyPassword;
    if (StringUtils.isEmpty(viaHost) && !StringUtils.isEmpty(firewallHost) && firewallType == FIREWALL_TUNNEL) {
      viaHost = firewallHost;
      viaPort = firewallPort > 0 ? firewallPort : 80;
      viaUser = firewallUser;
      viaPassword = firewallPassword;
    }
    if (!StringUtils.isEmpty(viaHost)) {
      builder.proxy(ProxySelector.of(InetSocketAddress.createUnresolved(viaHost, viaPort)));
      if (!StringUtils.isEmpty(viaUser) && proxyAuthScheme != AUTH_NONE) {
        String u = viaUser;
        char[] p = viaPassword.toCharArray();
        builder.authenticator(new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(u, p) : null;
          }
        });
      }
    }
    builder.sslContext(sslContext());
    String protocols = settings.get("sslenabledprotocols");
    if (!StringUtils.isEmpty(protocols)) {
      SSLParameters parameters = new SSLParameters();
      parameters.setProtocols(protocols.split("\\s*,\\s*"));
      builder.sslParameters(parameters);
    }
    client = builder.build();
    return client;
  }

  private SSLContext sslContext() {
    try {
      KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
      trusted.load(null, null);
      TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      defaults.init((KeyStore) null);
      X509ExtendedTrustManager jdk = (X509ExtendedTrustManager) defaults.getTrustManagers()[0];
      for (X509Certificate ca : jdk.getAcceptedIssuers()) {
        trusted.setCertificateEntry("jdk-" + trusted.size(), ca);
      }
      if (!StringUtils.isEmpty(sslCertStore)) {
        for (Certificate c : CertificateHandler.loadCertificates(sslCertStore)) {
          trusted.setCertificateEntry("store-" + trusted.size(), c);
        }
      }
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(trusted);
      X509ExtendedTrustManager delegate = (X509ExtendedTrustManager) factory.getTrustManagers()[0];

      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers(), new TrustManager[] {new ListeningTrustManager(delegate)}, new SecureRandom());
      return context;
    } catch (HttpRequestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new HttpRequestException("Unable to set up TLS: " + ErrorCodeException.messageOf(ex));
    }
  }

  private KeyManager[] keyManagers() throws Exception {
    if (clientCertType < 0 || StringUtils.isEmpty(clientCertStore)) {
      return null;
    }
    String type;
    switch (clientCertType) {
      case 2: case 3: type = "PKCS12"; break;
      case 4: case 5: type = "JKS"; break;
      case 99: type = null; break;
      default:
        throw new HttpRequestException("The client certificate store type " + clientCertType
            + " is not supported; use a PFX/PKCS12 or JKS store.");
    }
    byte[] data = (clientCertType == 3 || clientCertType == 5)
        ? Base64.getMimeDecoder().decode(clientCertStore)
        : java.nio.file.Files.readAllBytes(new java.io.File(clientCertStore).toPath());
    char[] pass = clientCertPassword.toCharArray();
    KeyStore store = null;
    for (String t : type == null ? new String[] {"PKCS12", "JKS"} : new String[] {type}) {
      try {
        KeyStore candidate = KeyStore.getInstance(t);
        candidate.load(new ByteArrayInputStream(data), pass);
        store = candidate;
        break;
      } catch (Exception ex) {
        if (type != null) {
          throw new HttpRequestException("Unable to open the client certificate store: " + ErrorCodeException.messageOf(ex));
        }
      }
    }
    if (store == null) {
      throw new HttpRequestException("The client certificate store could not be read as PKCS12 or JKS.");
    }
    KeyStore chosen = KeyStore.getInstance("PKCS12");
    chosen.load(null, null);
    for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
      String alias = aliases.nextElement();
      if (!store.isKeyEntry(alias)) {
        continue;
      }
      Certificate cert = store.getCertificate(alias);
      String subject = cert instanceof X509Certificate
          ? ((X509Certificate) cert).getSubjectX500Principal().getName() : alias;
      if (clientCertSubject.equals("*") || subject.toLowerCase(Locale.ROOT).contains(clientCertSubject.toLowerCase(Locale.ROOT))
          || alias.equalsIgnoreCase(clientCertSubject)) {
        chosen.setKeyEntry("client", store.getKey(alias, pass), pass, store.getCertificateChain(alias));
        break;
      }
    }
    if (chosen.size() == 0) {
      throw new HttpRequestException("No client certificate matching the subject " + clientCertSubject + " was found.");
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(chosen, pass);
    return factory.getKeyManagers();
  }

  /**
   * Checks the server certificate with the JDK (and the trust store), then hands it to the
   * listener's onFile with that verdict; the listener's answer decides.
   */
  private class ListeningTrustManager extends X509ExtendedTrustManager {
    private final X509ExtendedTrustManager delegate;

    ListeningTrustManager(X509ExtendedTrustManager delegate) {
      this.delegate = delegate;
    }

    private void decide(X509Certificate[] chain, CertificateException jdkVerdict) throws CertificateException {
      boolean[] accept = {jdkVerdict == null};
      HttpEventListener l = listener;
      if (l != null && chain != null && chain.length > 0) {
        l.onFile(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
            "application/x-x509-ca-cert", "", accept);
      }
      if (!accept[0]) {
        throw jdkVerdict != null ? jdkVerdict : new CertificateException("The server certificate was refused.");
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      CertificateException verdict = null;
      try {
        delegate.checkServerTrusted(chain, authType, engine);
      } catch (CertificateException ex) {
        verdict = ex;
      }
      decide(chain, verdict);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      CertificateException verdict = null;
      try {
        delegate.checkServerTrusted(chain, authType, socket);
      } catch (CertificateException ex) {
        verdict = ex;
      }
      decide(chain, verdict);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      CertificateException verdict = null;
      try {
        delegate.checkServerTrusted(chain, authType);
      } catch (CertificateException ex) {
        verdict = ex;
      }
      decide(chain, verdict);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      delegate.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return delegate.getAcceptedIssuers();
    }
  }

  // ---------------------------------------------------------------- digest auth

  /** The Authorization value answering a Digest challenge (RFC 7616, MD5 or SHA-256, qop auth). */
  private String digestAuthorization(String challenge, String method, URI uri) {
    Map<String, String> params = new HashMap<String, String>();
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|([^,\\s]+))").matcher(challenge.substring(6));
    while (m.find()) {
      params.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(4));
    }
    String realm = params.getOrDefault("realm", "");
    String nonce = params.getOrDefault("nonce", "");
    String algorithm = params.getOrDefault("algorithm", "MD5");
    String hash = algorithm.toUpperCase(Locale.ROOT).startsWith("SHA-256") ? "SHA-256" : "MD5";
    String qop = params.get("qop");
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    if (uri.getRawQuery() != null) {
      path += "?" + uri.getRawQuery();
    }
    String cnonce = Long.toHexString(new SecureRandom().nextLong());
    String nc = "00000001";
    String ha1 = hex(hash, user + ":" + realm + ":" + password);
    String ha2 = hex(hash, method + ":" + path);
    boolean useQop = qop != null && qop.toLowerCase(Locale.ROOT).contains("auth");
    String response = useQop
        ? hex(hash, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
        : hex(hash, ha1 + ":" + nonce + ":" + ha2);
    StringBuilder sb = new StringBuilder("Digest username=\"").append(user)
        .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
        .append("\", uri=\"").append(path).append("\", algorithm=").append(algorithm)
        .append(", response=\"").append(response).append('"');
    if (useQop) {
      sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
    }
    if (params.containsKey("opaque")) {
      sb.append(", opaque=\"").append(params.get("opaque")).append('"');
    }
    return sb.toString();
  }

  private static String hex(String algorithm, String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ex) {
      throw new HttpRequestException("Digest authentication failed: " + ex.getMessage());
    }
  }

  // ---------------------------------------------------------------- helpers

  private void fire(java.util.function.Consumer<HttpEventListener> event) {
    HttpEventListener l = listener;
    if (l != null) {
      event.accept(l);
    }
  }

  private static String reasonPhrase(int code) {
    switch (code) {
      case 100: return "Continue";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 204: return "No Content";
      case 206: return "Partial Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 307: return "Temporary Redirect";
      case 308: return "Permanent Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 406: return "Not Acceptable";
      case 408: return "Request Timeout";
      case 409: return "Conflict";
      case 410: return "Gone";
      case 413: return "Payload Too Large";
      case 415: return "Unsupported Media Type";
      case 422: return "Unprocessable Entity";
      case 429: return "Too Many Requests";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      default: return "";
    }
  }
}
