package ZalroRio;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps an HttpEngine for one logical client. It holds request settings locally until send time,
 * can share pooled engines keyed by "host:port", and can replay canned responses from a test file
 * instead of using the network.
 */
public class HttpConnector {

  /** HTTP auth scheme: Basic authentication. */
  private static final int AUTH_BASIC = 0;
  private static final int AUTH_DIGEST = 1;

  /** HTTP auth scheme: NTLM authentication. */
  private static final int AUTH_NTLM = 4;

  /** HTTP auth scheme: NEGOTIATE authentication. */
  private static final int AUTH_NEGOTIATE = 5;

  /** Firewall type: Tunnel through proxy. */
  private static final int FIREWALL_TUNNEL = 1;

  /** No firewall. */
  private static final int FIREWALL_NONE = 0;

  /** Firewall type: SOCKS 4. */
  private static final int FIREWALL_SOCKS4 = 2;

  /** The user agent used by the HTTP Connector when making requests. */
  private static final String USER_AGENT = "Example Data Provider Engine - www.dataprovider.example - Accepts: gzip";

  /** Sequence counter used by the test-file replay ("nextdata"). */
  private static int sequenceCount = 0;

  /** Connection cache for pooled connections. */
  private static Hashtable<String, CachedConnection> connectionCache = new Hashtable<String, CachedConnection>();

  /** The underlying HTTP engine. */
  private HttpEngine engine = null;

  /** Forwards engine events to this connector. */
  private EventForwarder listener = null;

  /** Event listener callback. */
  private HttpEventListener eventListener = null;

  /** Connection key if pooling is enabled. */
  private String cacheKey = null;

  /** Cached connection entry wrapper. */
  private CachedConnection cacheEntry = null;

  /** Target HTTP URL. */
  private String url;

  /** Text encoding for request and response bodies (e.g. "utf-8"). */
  private String charset = "utf-8";

  /** Form-encoded or raw POST body text. */
  private String postData = null;

  /** Inline raw byte body for the request. */
  private byte[] requestBody = null;

  /**
   * POST encoding mode:
   * <ul>
   * <li><b>URL</b> - Form-encoded POST.</li>
   * <li><b>MultipartFormData</b> - Multipart form data POST.</li>
   * <li><b>QueryString</b> - Form-encoded query string appended to the URL.</li>
   * </ul>
   */
  private String postDataMode = "URL";

  /** Decoded response body text. */
  private String responseText = null;

  /** Raw response body bytes. */
  private byte[] responseBytes = null;

  /** Accumulator for file upload bytes in multipart mode. */
  private byte[] uploadBuffer = new byte[0];

  /** Byte buffer that is initialized but not otherwise used. */
  private byte[] pendingBytes = new byte[0];

  /** Multipart boundary string. */
  private String boundary = null;

  /** Multipart boundary string as raw bytes. */
  private byte[] boundaryBytes = null;

  /** Table of request headers set via {@link #addHeader} or the configuration. */
  private Hashtable headers = new Hashtable();

  /** Table of form fields set via {@link #addFormField}. */
  private Hashtable formFields = new Hashtable();

  /** Referrer URL sent in the HTTP Referer header. */
  private String referrer = "";

  /** Path for HTTP log file. */
  private String logFile = null;

  /** Logging granularity for HTTP log file. */
  private int verbosity = 1;

  /** Whether or not to redact the request from the log file. */
  private boolean hideRequestFromLog = false;

  /** Whether or not to redact the response from the log file. */
  private boolean hideResponseFromLog = false;

  /** Connection identifier included in log entries. */
  private String connectionId = null;

  /** The path to a file for mock testing. */
  private String testFile = null;

  /** A file to use as the certificate store. */
  private String sslCert = null;

  /**
   * Whether the current connection is a pooled connection.
   *
   * @see #HttpConnector(ColumnInfo, String, String)
   */
  private boolean pooled = false;

  /** The HTTP response status message from the last request. */
  private String statusText = "";

  /**
   * The HTTP protocol version reported in the status line of the last
   * response.
   */
  private String httpVersion = "1.1";

  /** The HTTP response status code from the last request. */
  private int statusCode = 0;

  /** Map of response cookies keyed by cookie name. */
  private Hashtable responseCookies = new Hashtable();

  /** Map of response headers keyed by header field name. */
  private Hashtable responseHeaders = new Hashtable();

  /** Raw bytes received with the last onFile event. */
  private byte[] fileData = null;

  /** Type value received with the last onFile event. */
  private String fileType = "";

  /** Name value received with the last onFile event. */
  private String fileName = "";

  /** Creates an HttpConnector without pooling. */
  public HttpConnector() throws CacheException {

    // Null config: defaults from applyDefaults are not applied, and the engine keeps its own
    // settings.
    this(null);

  }

  /**
   * Creates an HttpConnector without pooling, configured from a ColumnInfo.
   *
   * @param config the configuration object from which to set options
   */
  public HttpConnector(ColumnInfo config)
      throws CacheException {

    this(config, null, null);

  }

  /**
   * Creates an HttpConnector with an empty port, so the pool identity is
   * {@code connectionId:} when {@code connectionId} is non-empty.
   *
   * @param config the configuration object from which to set options
   * @param connectionId the host component of the pool identity; if empty,
   *     the connection is not pooled
   */
  public HttpConnector(ColumnInfo config, String connectionId)
      throws CacheException {

    this(config, connectionId, "");

  }

  /**
   * Creates an HttpConnector, optionally pooled.
   *
   * When {@code host} is non-empty and {@code port} is non-null, the pool
   * identity is {@code host:port} and the connection is pooled. Otherwise
   * the connector is not pooled and all options are read from
   * {@code config}.
   *
   * @param config the configuration object from which to set options
   * @param host host component of the pool identity; if empty, the
   *     connection is not pooled
   * @param port port component of the pool identity; if null, the
   *     connection is not pooled
   */
  public HttpConnector(ColumnInfo config, String host, String port)
      throws CacheException {

    // create event forwarder
    listener = new EventForwarder(this);

    // determine pool key
    String connectionKey = null;
    // The key is "host:port"; the two-argument constructor passes port "" and so produces "host:".
    // An empty host or a null port means no pooling.
    if (!StringUtils.isNullOrEmpty(host) && port != null) {
      connectionKey = StringUtils.format("{0}:{1}", new String[] {host, port});
    }

    if (StringUtils.isNullOrEmpty(connectionKey)) {

      // create non-pooled connection
      pooled = false;
      cacheKey = null;
      engine = new HttpEngine(listener);
      
      // configure all options
      if (config != null) {
        configure(config);
      }

    } else {

      // attempt reuse of cached connection
      pooled = true;
      cacheKey = connectionKey;
      synchronized(connectionCache) {

        // The lookup, creation and insertion all happen under the cache lock, so two constructors
        // with the same key cannot both create an engine.
        if (connectionCache.containsKey(connectionKey)) {

          // reuse cached connection
          cacheEntry = connectionCache.get(connectionKey);
          cacheEntry.touch();
          engine = cacheEntry.connection;
          engine.setEventListener(listener);

          // A reused engine keeps the auth, proxy, firewall, timeout and internal options from
          // when it was first configured. Only the URL, headers and general settings are read
          // again from this config.
          if (config != null) configureReuse(config); // configure cached options

        } else {

          // create new pooled connection
          engine = new HttpEngine(listener);
          // Set before configure, so KeepAlive stays on unless an internalconfig entry overrides
          // it.
          engine.config("KeepAlive=True");

          // cache connection
          cacheEntry = new CachedConnection(engine);
          if (config != null)
            configure(config); // configure all options
          // The entry is cached only after configure succeeds. If configure throws, nothing is
          // added to the pool.
          connectionCache.put(connectionKey, cacheEntry);

        }

      }

    }

  }

  /** Disconnects the underlying HTTP connection. */
  public void disconnect() {

    engine.disconnect();

  }

  /**
   * Issues an HTTP GET request to the currently configured URL.
   *
   * @return the response body text
   */
  public String get()
      throws CacheException {

    sendRequest("get");
    return getResponseText();

  }

  /**
   * Issues an HTTP GET request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text
   */
  public String get(String url)
      throws CacheException {

    this.url = url;
    sendRequest("get");
    return getResponseText();

  }

  /**
   * Issues an HTTP POST request to the currently configured URL.
   *
   * @return the response body text
   */
  public String post()
      throws CacheException {

    sendRequest("post");
    return getResponseText();

  }

  /**
   * Issues an HTTP POST request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text
   */
  public String post(String url)
      throws CacheException {

    this.url = url;
    sendRequest("post");
    return getResponseText();

  }

  /**
   * Issues an HTTP PUT request to the currently configured URL.
   *
   * @return the response body text
   */
  public String put()
      throws CacheException {

    sendRequest("put");
    return getResponseText();

  }

  /**
   * Issues an HTTP PUT request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text
   */
  public String put(String url)
      throws CacheException {

    this.url = url;
    sendRequest("put");
    return getResponseText();

  }

  /**
   * Issues an HTTP PATCH request to the currently configured URL.
   *
   * @return the response body text
   */
  public String patch()
      throws CacheException {

    sendRequest("patch");
    return getResponseText();

  }

  /**
   * Issues an HTTP PATCH request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text
   */
  public String patch(String url)
      throws CacheException {

    this.url = url;
    sendRequest("patch");
    return getResponseText();

  }

  /**
   * Issues an HTTP DELETE request to the currently configured URL.
   *
   * @return the response body text
   */
  public String delete()
      throws CacheException {

    sendRequest("delete");
    return getResponseText();

  }

  /**
   * Issues an HTTP DELETE request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text
   */
  public String delete(String url)
      throws CacheException {

    this.url = url;
    sendRequest("delete");
    return getResponseText();

  }

  /**
   * Issues an HTTP HEAD request to the currently configured URL.
   *
   * @return the response body text (typically empty for HEAD)
   */
  public String head()
      throws CacheException {

    sendRequest("head");
    return getResponseText();

  }

  /**
   * Issues an HTTP HEAD request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text (typically empty for HEAD)
   */
  public String head(String url)
      throws CacheException {

    this.url = url;
    sendRequest("head");
    return getResponseText();

  }

  /**
   * Issues a multipart POST request using the accumulated form fields and
   * file bytes.
   *
   * @return the response body text
   */
  public String upload()
      throws CacheException {

    sendRequest("upload");
    return getResponseText();

  }

  /**
   * Issues an HTTP request using the specified method name.
   *
   * @param method the HTTP method (e.g. "PROPFIND")
   * @return the response body text
   */
  public String request(String method)
      throws CacheException {

    sendRequest(method);
    return getResponseText();

  }

  /**
   * Issues an HTTP multipart POST request to the specified URL.
   *
   * @param url the target URL (overrides any previously set URL)
   * @return the response body text
   */
  public String upload(String url)
      throws CacheException {

    this.url = url;
    sendRequest("upload");
    return getResponseText();

  }

  /**
   * Reads a local file by path and adds it as a multipart form entry.
   *
   * @param filename the multipart field name
   * @param localFile local filesystem path of the file to upload
   */
  public void uploadFile(String filename, String localFile)
      throws CacheException {

    FileInputStream fs = null;
    try {

      fs = new FileInputStream(localFile);
      addMultipartFile(filename, localFile, fs.readAllBytes());

    } catch (Exception e) {

      // Any failure, including one in addMultipartFile, is reported as this message. The stream is
      // closed in every case.
      throw new HttpRequestException("Unable to open the file.");

    } finally {

      try { if (fs != null) fs.close(); } catch (Exception e) {}

    }

  }

  /**
   * Adds a multipart form entry with binary content.
   *
   * @param name the multipart field name
   * @param filename the filename to report in the Content-Disposition header
   * @param bytes the file content bytes
   */
  public void addMultipartFile(String name, String filename, byte[] bytes)
      throws CacheException {

    // build the multipart header
    String mpheader = "";
    // Each file part is laid out as CRLF, this header, the file bytes, CRLF, then "--" + boundary.
    // The opening boundary is not stored here and is added at send time.
    mpheader += "Content-Disposition: form-data; name=\"" + name
        + "\"; filename=\"" + filename + "\"\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n";

    // start within upload buffer
    int start = uploadBuffer.length;

    // initialize boundary on first multipart entry
    if (StringUtils.isNullOrEmpty(boundary)) initBoundary();

    // append multipart header to buffer with leading CRLF
    byte[] mpheaderbytes = StringUtils.getBytes(mpheader, charset);
    // Every append reallocates the whole buffer. A part adds 2 + header + file + 2 + boundary
    // bytes; with a 100-byte file, a 90-byte header and a 40-byte boundary, it grows by 234.
    uploadBuffer = copyOf(uploadBuffer, uploadBuffer.length + mpheaderbytes.length + 2);
    uploadBuffer[start] = 13; // CR
    uploadBuffer[start + 1] = 10; // LF
    copyInto(mpheaderbytes, uploadBuffer, start + 2);

    // append file bytes to buffer
    byte[] inbuffer = bytes;
    start = uploadBuffer.length;
    uploadBuffer = copyOf(uploadBuffer, uploadBuffer.length + inbuffer.length);
    copyInto(inbuffer, uploadBuffer, start);

    // append closing boundary with leading CRLF
    start = uploadBuffer.length;
    uploadBuffer = copyOf(uploadBuffer, uploadBuffer.length + boundaryBytes.length + 2);
    uploadBuffer[start] = 13; // CR
    uploadBuffer[start + 1] = 10; // LF
    copyInto(boundaryBytes, uploadBuffer, start + 2);

  }

  /**
   * Adds a form field for the next request.
   *
   * @param key the field name
   * @param value the field value
   */
  public void addFormField(String key, String value) {

    formFields.put(key, value);

  }

  /**
   * Adds a request header for the next request.
   *
   * @param key the header field name
   * @param value the header field value
   */
  public void addHeader(String key, String value) {

    headers.put(key, value);

  }

  /**
   * Adds a cookie to the request cookie jar.
   *
   * @param key the cookie name
   * @param value the cookie value
   */
  public void addCookie(String key, String value) {

    engine.addCookie(key, value);

  }

  /**
   * Returns the configured option defined by the specified key.
   *
   * @param key the option key to retrieve
   * @return the string value if found, otherwise null
   */
  public String getConfig(String key) {

    return engine.config(key);

  }

  /** Removes this connector's pooled connection and clears the pooling state. */
  public void reset() {

    clearState();

  }

  /** Closes the underlying connection and releases resources. */
  public void dispose() {

    try {
      reset();
    } catch (Exception e) {
      // log error
      if (!StringUtils.isNullOrEmpty(logFile))
        LogManager.getLogger(logFile).log(2, "Dispose Error: {0}", new String[] {ErrorCodeException.messageOf(e)});
    }

    // Pooled engines were already shut down by reset. After this, engine is null, and every method
    // that uses it throws NullPointerException.
    engine.dispose();
    engine = null;

  }

  /**
   * Returns the response body text.
   *
   * @see #getResponseBytes()
   */
  public String getResponseText() {

    return responseText;

  }

  /**
   * Returns the response body bytes.
   *
   * @see #getResponseText()
   */
  public byte[] getResponseBytes() {

    return responseBytes;

  }

  /**
   * Returns a table of cookies keyed by cookie name.
   */
  public Hashtable getResponseCookies() {

    return responseCookies;

  }

  /**
   * Returns a table of headers keyed by header field name.
   */
  public Hashtable getResponseHeaders() {

    return responseHeaders;

  }

  /**
   * Returns the type value received with the last onFile event.
   *
   * @see #getFileName()
   */
  public String getFileType() {

    return fileType;

  }

  /**
   * Returns the name value received with the last onFile event.
   *
   * @see #getFileType()
   */
  public String getFileName() {

    return fileName;

  }

  /**
   * Returns the HTTP status line from the response.
   */
  public String getStatusLine() {

    // Built from the last onVersion/onStatus values. For example, "HTTP/1.1 200 OK".
    final int MAX_HTTP_STATUS_CODE_LENGTH = 999;
    StringBuffer headerLine = new StringBuffer();
    headerLine.append("HTTP/");
    headerLine.append(httpVersion);
    headerLine.append(" ");
    headerLine.append(statusCode);
    headerLine.append(" ");
    headerLine.append(statusText);

    return headerLine.toString();

  }

  /**
   * Returns the content-type header from the response headers, if present.
   */
  public String getContentType() {

    Object contentType = responseHeaders.get("content-type");

    if (contentType instanceof String) {
      return (String)contentType;
    }
    else
      return null;

  }

  /**
   * Formats the HTTP status line from the response.
   */
  public String formatStatusLine() {

    final int MAX_HTTP_STATUS_CODE_LENGTH = 999;
    StringBuffer headerLine = new StringBuffer();
    headerLine.append("HTTP/");
    headerLine.append(httpVersion);
    headerLine.append(" ");
    headerLine.append(statusCode);
    headerLine.append(" ");
    headerLine.append(statusText);

    return headerLine.toString();

  }

  /**
   * Returns the numeric HTTP status code from the response.
   */
  public int getStatusCode() {

    return statusCode;

  }

  /**
   * Returns true if the HTTP connection is established.
   */
  public boolean isConnected() {

    // State 1 is the engine's connected state. onRetryDecision relies on this to force retries.
    return engine.getConnectionState() == 1;

  }

  /**
   * Returns a table of request headers.
   */
  public Hashtable getHeaders() {

    return headers;

  }

  /**
   * Returns the target URL for the request.
   */
  public String getUrl() {

    return url;

  }

  /**
   * Returns the form-encoded or raw POST body text.
   */
  public String getPostData() {

    // encode the form fields when no post data is set
    if ((postData == null || postData.equals("")) && formFields.size() > 0)
      return encodeForm(formFields);

    return postData;

  }

  /**
   * Returns whether or not the client sets the "Keep-Alive" header.
   */
  public boolean isKeepAlive() {

    try {

      return StringUtils.toBoolean(engine.config("KeepAlive"), false);

    } catch (CacheException ex) {
      return false;
    }

  }

  public String getReferrer() {

    return referrer;

  }

  /**
   * Reads a local file by path and passes it to the engine as the request
   * body stream.
   *
   * @param localFile local filesystem path of the file to upload
   */
  public void setBodyFile(String localFile)
      throws CacheException {

    try {

      // The stream is passed to the engine and not closed here.
      setBodyStream(new FileInputStream(localFile));

    } catch (Exception e) {

      throw new HttpRequestException("Unable to open the file.");

    }

  }

  /**
   * Uploads a local file stream.
   *
   * @param instream input stream from which to read and upload a file
   */
  public void setBodyStream(InputStream instream)
      throws CacheException {

    if (instream != null)
      engine.setPostDataStream(instream);

  }

  /**
   * Sets the text encoding for the request and response.
   *
   * @param charset text encoding (e.g. "utf-8")
   */
  public void setCharset(String charset) {

    this.charset = charset;

  }

  /**
   * Sets the request URL.
   */
  public void setUrl(String url) {

    this.url = url;
    engine.setUrl(url);

  }

  /**
   * Sets the form-encoded or raw POST body text.
   */
  public void setPostData(String data)
      throws CacheException {

    postData = data;

    if (!StringUtils.isNullOrEmpty(postData) && postData.startsWith("file://"))
      postData = StringUtils.readFile(postData.substring("file://".length()));

  }

  /**
   * Sets the inline raw byte body for the request.
   */
  public void setRequestBody(byte[] requestBody)
      throws CacheException {

    this.requestBody = requestBody;

  }

  /**
   * Enables or disables automatic redirect processing.
   *
   * @param autoRedirects true to enable auto redirects; false to disable
   */
  public void setAutoRedirect(boolean autoRedirects) {

    if (autoRedirects)
      engine.setFollowRedirects(1);
    else
      engine.setFollowRedirects(0);

  }

  /**
   * Sets the event listener that will receive HTTP engine callbacks.
   *
   * @param listener the listener to register (or null to clear)
   */
  public void setEventListener(HttpEventListener listener) {

    eventListener = listener;

  }

  /**
   * Sets the value of the entire HTTP Authorization header.
   */
  public void setAuthorization(String authorization) {

    // The value is wrapped in quotes for the engine's config syntax. An empty value clears the
    // header.
    if (!StringUtils.isNullOrEmpty(authorization))
      engine.config("Authorization=\"" + authorization + "\"");
    else
      engine.config("Authorization=");

  }

  /**
   * Sets the HTTP protocol version (1.0 or 1.1, default is 1.1).
   *
   * @param protocol the protocol version (e.g. "1.1"); null defaults to 1.1
   */
  public void setHttpVersion(String protocol)
      throws CacheException {

    protocol = ((protocol == null)? "1.1" : protocol);
    // "1" is accepted as 1.0 and null as 1.1. Any other value throws before the engine is changed.
    if (protocol.equals("1.0") || protocol.equals("1"))
      protocol = "1.0";
    else if (protocol.equals("1.1"))
      protocol = "1.1";
    else
      throw new HttpRequestException("Unknown HTTP Protocol version: " + protocol);

    engine.config("HTTPVersion=" + protocol);

  }

  /**
   * Sets the request headers as a raw string.
   */
  public void setRequestHeaders(String headers) {

    engine.setRequestHeaders(headers);

  }

  /**
   * Sets the "Keep-Alive" header (default is set true for pooled connections).
   *
   * @param keepAlive true to send the HTTP Keep-Alive header
   */
  public void setKeepAlive(Boolean keepAlive) {

    // keepAlive is unboxed, so a null argument throws NullPointerException.
    if (keepAlive)
      engine.config("KeepAlive=true");
    else
      engine.config("KeepAlive=false");

  }

  /**
   * Sets the HTTP referrer sent with the next request.
   */
  public void setReferrer(String referrer) {

    this.referrer = referrer;

  }

  /**
   * Sets the POST encoding mode.
   *
   * @param postDataMode one of: "URL" (form-encoded POST), "MultipartFormData"
   *     (multipart/form-data POST), or "QueryString" (form-encoded query
   *     string appended to the URL); empty defaults to "URL"
   */
  public void setPostDataMode(String postDataMode) {

    this.postDataMode = postDataMode;
    // Null or empty falls back to "URL".
    if (StringUtils.isNullOrEmpty(this.postDataMode))
      this.postDataMode = "URL";

  }

  /**
   * Sets the HTTP User-Agent header.
   *
   * @param userAgent the User-Agent header value
   */
  public void setUserAgent(String userAgent) {

    engine.setUserAgent(userAgent);

  }

  /**
   * Sets the file that the HTTP/SSL client will use when verifying
   * the server certificate.
   */
  public void setCertificateFile(String certificateFile)
      throws CacheException {

    engine.setSSLCertStore(certificateFile);

  }

  /**
   * Sets the Content-Type header.
   *
   * @param contentType the MIME Content-Type header value
   */
  public void setContentType(String contentType) {

    engine.setContentType(contentType);

  }

  /**
   * Sets the logging verbosity for HTTP log output.
   *
   * @param verbosity logging granularity; bodies are logged from 1 upwards
   */
  public void setVerbosity(int verbosity) {

    this.verbosity = verbosity;

  }

  /**
   * Sets whether or not to display the request details when writing to the log.
   *
   * @param hideRequestFromLog if the request details should be hidden
   */
  public void setHideRequestFromLog(boolean hideRequestFromLog) {

    this.hideRequestFromLog = hideRequestFromLog;

  }

  /**
   * Sets whether or not to display the response details when writing to the log.
   *
   * @param hideResponseFromLog if the response details should be hidden
   */
  public void setHideResponseFromLog(boolean hideResponseFromLog) {

    this.hideResponseFromLog = hideResponseFromLog;

  }

  /**
   * Returns true if the current connection is pooled.
   */
  public boolean isPooled() {

    return pooled;

  }

  /**
   * Parses the charset from a Content-Type header value (e.g.
   * "application/json;charset=utf-8").
   */
  public static String parseCharset(String contentType) {

    String charset = "";
    // Returns the value of the first "charset=value" segment, trimmed. For "application/json;
    // charset=utf-8" it returns "utf-8". It returns "" when there is no such segment or the value
    // itself contains "=".
    if (contentType != null && contentType != "") {
      String[] parts = contentType.split(";");
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i].trim();
        if (part.toLowerCase().startsWith("charset")) {
          String[] nameVal = part.split("=");
          if (nameVal.length == 2)
            return nameVal[1].trim();
        }
      }
    }
    return charset;
  }

  /**
   * Closes all pooled connections for the specified endpoint, as well as
   * any expired pooled connections.
   *
   * @param connectionId host component of the pool identity
   */
  public static void closeConnectionsFor(String connectionId) {

    Vector<String> toClose = new Vector<String>();
    // Keys are collected under the lock and closed afterwards, so engine shutdowns do not run
    // while the cache is locked.
    synchronized (connectionCache) {

      // find connections for endpoint and expired connections
      Enumeration connectionKeys = connectionCache.keys();
      // The trailing colon keeps "host1" from matching keys for "host10".
      String prefix = connectionId + ":";
      while (connectionKeys.hasMoreElements()) {

        // get connection info
        String key = (String)connectionKeys.nextElement();
        CachedConnection cacheEntry = connectionCache.get(key);
        // Expired entries are closed whatever endpoint they belong to.
        if (!key.startsWith(prefix) && !cacheEntry.isExpired())
          continue; // not for this endpoint and not expired

        toClose.add(key);

      }

    }

    for (String key: toClose)
      removeCachedConnection(key);

  }

  /**
   * Resets the sequence counter used by the test-file replay.
   */
  public static void resetSequence() {

    sequenceCount = 0;

  }

  /**
   * Configures the URL from the ColumnInfo.
   */
  private void configureUrl(ColumnInfo config)
      throws CacheException {

    url = config.getString("url");

    // validate URL format
    if (url != null && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
      throw ExceptionFactory.create("HttpException", "The url must begin with http:// or https://", new Object[0]);

  }

  /**
   * Configures authentication and SPN settings from the ColumnInfo.
   */
  private void configureAuth(ColumnInfo config)
      throws CacheException {

    String username = config.getString("user");
    String password = config.getString("password");
    String authScheme = config.getString("authscheme");
    String kerberosSPN = config.getString("kerberosspn");
    String kerberosRealm = config.getString("kerberosrealm");
    String kerberosKdc = config.getString("kerberoskdc");
    String kerberosToken = config.getString("kerberostoken");

    // configure the authentication scheme
    if (!StringUtils.isNullOrEmpty(authScheme)) {
      // An unrecognized scheme leaves the engine's scheme unchanged. The KDC and realm apply only
      // to negotiate, while the SPN and token are set for any scheme.
      if (authScheme.equalsIgnoreCase("basic"))
        engine.setAuthScheme(AUTH_BASIC);
      else if (authScheme.equalsIgnoreCase("digest"))
        engine.setAuthScheme(AUTH_DIGEST);
      else if (authScheme.equalsIgnoreCase("none"))
        engine.setAuthScheme(3 /*AUTH_NONE*/);
      else if (authScheme.equalsIgnoreCase("ntlm"))
        engine.setAuthScheme(AUTH_NTLM);
      else if (authScheme.equalsIgnoreCase("negotiate")) {
        engine.setAuthScheme(AUTH_NEGOTIATE);
        if (!StringUtils.isNullOrEmpty(kerberosKdc))
          engine.config("KerberosKDC=" + kerberosKdc);
        if (!StringUtils.isNullOrEmpty(kerberosRealm))
          engine.config("KerberosRealm=" + kerberosRealm);
      }
    }
    // Set the Kerberos Service Principal Name.
    if (!StringUtils.isNullOrEmpty(kerberosSPN))
      engine.config("KerberosSPN=\"" + kerberosSPN + "\"");
    // Set the Kerberos token.
    if (!StringUtils.isNullOrEmpty(kerberosToken))
      engine.config("KerberosToken=\"" + kerberosToken + "\"");
    // Set authentication
    if (!StringUtils.isNullOrEmpty(username))
      engine.setUser(username);

    if (!StringUtils.isNullOrEmpty(password))
      engine.setPassword(password);

  }

  /**
   * Configures internal HTTP engine options from the ColumnInfo.
   */
  private void configureOptions(ColumnInfo config)
      throws CacheException {

    // apply any user-specified internal client config properties
    if (config.getCount("internalconfig") > 0) {
      // Raw engine settings are applied in order before the options below, so the UsePlatformHTTP
      // and SSLEnabledProtocols settings here take precedence over them.
      int numOptions = config.getCount("internalconfig");
      for (int i = 0; i < numOptions; i++)
        engine.config(config.getStringAt("internalconfig", i));

    }

    String recordToFile = config.getString("recordtofile");
    if (!StringUtils.isNullOrEmpty(recordToFile))
      engine.config("RecordToFile=\"" + recordToFile + "\"");

    if (StringUtils.toBoolean(config.getString("UseManagedSecurityAPI"), false))
      engine.config("UseManagedSecurityAPI=true");

    if (StringUtils.toBoolean(config.getString("UsePlatformHTTP"), false)) {
      engine.config("UsePlatformHTTPClient=true");
      engine.config("KeepAlive=True");
    }

    if (!StringUtils.isNullOrEmpty(config.getString("SSLEnabledProtocols")))
        engine.config("SSLEnabledProtocols=" + config.getString("SSLEnabledProtocols"));
  }

  /**
   * Configures request headers from the ColumnInfo.
   */
  private void configureHeaders(ColumnInfo config)
      throws CacheException {

    // set headers
    if (config.getCount("header:name") > 0) {

      int numHeaders = config.getCount("header:name");
      // Names and values are paired by index, so their counts must be equal. A repeated name keeps
      // its last value.
      if (numHeaders != config.getCount("header:value"))
        throw new HttpRequestException("Mismatch between header:name and header:value parameters");

      for (int i = 0; i < numHeaders; i++) {
        String header = config.getStringAt("header:name", i);
        String value = config.getStringAt("header:value", i);
        headers.put(header, value);
      }
    }

  }

  /**
   * Configures the HTTP proxy settings from the ColumnInfo.
   */
  private void configureProxy(ColumnInfo config)
      throws CacheException {

    String proxyServer = null;
    String proxyUser = null;
    String proxyPassword = null;
    String proxyAuthScheme = null;
    String proxyAuthentication = null;
    String proxySSLType = "auto";
    int proxyPort = -1;

    // proxy settings
    proxyServer = config.getString("proxy_server");

    String proxyAutoStr = config.getString("proxy_auto");
    proxyAutoStr = (StringUtils.isNullOrEmpty(proxyAutoStr))
        ? "false" : proxyAutoStr.toLowerCase();

    // Neither a proxy server nor proxy_auto=true reads the proxy details. A missing port becomes
    // 0, and an unrecognized SSL type leaves the engine's setting unchanged.
    if (!(StringUtils.isNullOrEmpty(proxyServer) || proxyAutoStr.equals("true"))) {
      proxyPort = StringUtils.toInt(config.getString("proxy_port"), 0);
      proxyUser = config.getString("proxy_user");
      proxyPassword = config.getString("proxy_password");
      proxyAuthentication = config.getString("proxy_authtoken");
      proxyAuthScheme = config.getString("proxy_authscheme");
      String proxySSLTypeStr = config.getString("proxy_ssltype");
      if (proxySSLTypeStr != null)
        proxySSLType = proxySSLTypeStr;
    }

    // configure HTTP proxy
    if (!StringUtils.isNullOrEmpty(proxyServer) && !proxyAutoStr.equals("true")) {

      engine.setProxy(proxyServer, proxyPort);

      // configure proxy authentication
      if (!StringUtils.isNullOrEmpty(proxyAuthScheme)) {
        if (proxyAuthScheme.equalsIgnoreCase("basic"))
          engine.setProxyAuthScheme(AUTH_BASIC);
        else if (proxyAuthScheme.equalsIgnoreCase("digest"))
          engine.setProxyAuthScheme(AUTH_DIGEST);
        else if (proxyAuthScheme.equalsIgnoreCase("proprietary"))
          engine.setProxyAuthScheme(2 /*AUTH_PROPRIETARY*/);
        else if (proxyAuthScheme.equalsIgnoreCase("none"))
          engine.setProxyAuthScheme(3 /*AUTH_NONE*/);
        else if (proxyAuthScheme.equalsIgnoreCase("ntlm"))
          engine.setProxyAuthScheme(AUTH_NTLM);
        else if (proxyAuthScheme.equalsIgnoreCase("negotiate"))
          engine.setProxyAuthScheme(AUTH_NEGOTIATE);
      }

      if (!StringUtils.isNullOrEmpty(proxyUser))
          engine.setProxyUser(proxyUser);

      if (!StringUtils.isNullOrEmpty(proxyPassword))
          engine.setProxyPassword(proxyPassword);

      if (!StringUtils.isNullOrEmpty(proxyAuthentication))
          engine.config("ProxyAuthorization=" + proxyAuthentication);

      // Set proxy SSL type
      if (proxySSLType.equalsIgnoreCase("auto"))
        engine.setProxySSL(0); // automatic
      else if (proxySSLType.equalsIgnoreCase("always"))
        engine.setProxySSL(1); // always
      else if (proxySSLType.equalsIgnoreCase("never"))
        engine.setProxySSL(2); // never
      else if (proxySSLType.equalsIgnoreCase("tunnel"))
        engine.setProxySSL(3); // tunnel

    }

  }

  /**
   * Configures the firewall proxy settings from the ColumnInfo.
   */
  private void configureFirewall(ColumnInfo config)
      throws CacheException {

    String firewallServer = config.getString("firewall_server");
    // resetFirewall clears earlier firewall settings before new ones are applied. The password is
    // set only together with a user, and an empty or unknown type leaves the type unset.
    if (!StringUtils.isNullOrEmpty(firewallServer)) {
      int firewallPort = StringUtils.toInt(config.getString("firewall_port"), 0);
      String firewallUser = config.getString("firewall_user");
      String firewallPassword = config.getString("firewall_password");
      String firewallType = StringUtils.defaultIfEmpty(config.getString("firewall_type"), "");

      // configure firewall
      engine.resetFirewall();
      engine.setFirewallHost(firewallServer);
      engine.setFirewallPort(firewallPort);

      // set credentials
      if (!StringUtils.isNullOrEmpty(firewallUser)) {
        engine.setFirewallUser(firewallUser);
        engine.setFirewallPassword(firewallPassword);
      }

      // set firewall type
      if (firewallType.equalsIgnoreCase("none"))
        engine.setFirewallType(FIREWALL_NONE);
      else if (firewallType.equalsIgnoreCase("tunnel"))
        engine.setFirewallType(FIREWALL_TUNNEL);
      else if (firewallType.equalsIgnoreCase("socks4"))
        engine.setFirewallType(FIREWALL_SOCKS4);
      else if (firewallType.equalsIgnoreCase("socks5"))
        engine.setFirewallType(3 /*FIREWALL_SOCKS5*/);

    }

  }

  /**
   * Configures charset, logging, testing, local host and client certificate
   * settings from the ColumnInfo.
   */
  private void configureGeneral(ColumnInfo config)
      throws CacheException {

    // retrieve charset from config
    String charset = config.getString("charset");
    if (!StringUtils.isNullOrEmpty(charset))
        this.charset = charset;

    // The log file and flags are read only when verbosity is present. Without it, logFile stays
    // unset and nothing is logged.
    if (!StringUtils.isNullOrEmpty(config.getString("verbosity"))) {
      // configure logging
      logFile = config.getString("logfile");
      verbosity = StringUtils.toInt(config.getString("verbosity"), 1);
      hideRequestFromLog = StringUtils.toBoolean(config.getString("hiderequestfromlogfile"), false);
      hideResponseFromLog = StringUtils.toBoolean(config.getString("hideresponsefromlogfile"), false);
      connectionId = config.getString("connectionid");
    }
    // configure test file and certificate store
    testFile = config.getString("__httptestfile");
    // sslcert is the store used by onFile to verify the server certificate.
    sslCert = config.getString("sslcert");
    // set local HTTP client host
    if (!StringUtils.isNullOrEmpty(config.getString("localhost")))
      engine.setLocalHost(config.getString("localhost"));
    // configure SSL client certificate
    if (!StringUtils.isNullOrEmpty(config.getString("SSLClientCert"))) {
      int certificateType = StringUtils.parseCertStoreType(config.getString("SSLClientCertType"));
      String certificate = config.getString("SSLClientCert");
      String certificatePassword = StringUtils.isNullOrEmpty(config.getString("SSLClientCertPassword")) ? "" : config.getString("SSLClientCertPassword");
      String certificateSubject = StringUtils.isNullOrEmpty(config.getString("SSLClientCertSubject")) ? "*"   : config.getString("SSLClientCertSubject");
      // An invalid certificate type is rejected before the engine is touched. An empty password
      // becomes "" and an empty subject becomes "*".
      if (certificateType == -1)
        throw new HttpRequestException("The SSLClientCertType value '" + config.getString("SSLClientCertType") +
              "' is invalid.");
      engine.setSSLClientCert(certificateType, certificate, certificatePassword, certificateSubject);
    }
  }

  /**
   * Applies the default HTTP engine settings (buffer sizes, SSL flags,
   * User-Agent, redirect mode, timeout, etc.).
   */
  private void applyDefaults() {

    // Command-line options from config run after these, so they can override any of these
    // defaults.
    engine.config("SynchronizeEvents=false");
    engine.config("OutBufferSize=0x10100");
    engine.config("InBufferSize=0x10100");
    engine.config("SSLIncludeCertChain=True");
    engine.config("UserAgent=" + USER_AGENT);
    engine.config("HTTPVersion=1.1");

    engine.setEnabled(true);
    engine.setFollowRedirects(1); // auto-redirect
    engine.setTimeout(60); // timeout

  }

  /**
   * Configures all settings for a new (or non-pooled) connection.
   */
  private void configure(ColumnInfo config)
      throws CacheException {

    // apply defaults
    applyDefaults();

    // configure options
    configureUrl(config);
    configureAuth(config);

    // add special cookies as "cookie:[key]
    String[] cookieKeys = config.getKeys("cookie:*");
    if (cookieKeys != null) {
      for (int i = 0; i < cookieKeys.length; i++) {
        String cookieKey = cookieKeys[i];
        // The key has its 7-character "cookie:" prefix removed, so "cookie:sid" adds a cookie
        // named "sid".
        engine.addCookie(cookieKey.substring(7), config.getString(cookieKey));
      }
    }

    configureHeaders(config);

    // Overrides the default from applyDefaults. A missing or unparsable timeout falls back to 60.
    engine.setTimeout(StringUtils.toInt(config.getString("timeout"), 60));

    configureProxy(config);
    configureFirewall(config);
    configureOptions(config);
    configureGeneral(config);

  }

  /**
   * Configures cacheable settings for a pooled connection on reuse.
   */
  private void configureReuse(ColumnInfo config)
      throws CacheException {

    configureUrl(config);
    configureHeaders(config);
    configureGeneral(config);

  }

  /**
   * Sends the request using the specified HTTP method.
   *
   * Body bytes are built from the configured form fields and file
   * bytes based on the target method.
   */
  private void sendRequest(String method)
      throws CacheException {

    // Pooled connectors share one engine, so whole requests are serialized on it. The listener is
    // re-attached each time because a later constructor for the same pool key points the shared
    // engine at its own forwarder.
    synchronized (engine) {
    engine.setEventListener(listener);

    // Replay returns before the response tables are replaced, so headers and cookies from an
    // earlier request stay in place and the replayed headers are added to them.
    if (!StringUtils.isNullOrEmpty(testFile)) {
      replayTestFile(method);
      return;
    }

    // clear previous response data
    this.responseText = null;
    this.responseCookies = new Hashtable();
    this.responseHeaders = new Hashtable();

    // The URL is always pushed to the engine here, so get(url) and similar overloads need not call
    // setUrl.
    engine.setUrl(this.url);

    // encode query parameters into the url
    if (method.equalsIgnoreCase("post")) {
      String postdatamode = this.postDataMode;
      if (!StringUtils.isNullOrEmpty(postdatamode) && postdatamode.equalsIgnoreCase("querystring")) {
        // Query-string mode rewrites the method to "get" here. From then on the GET branch below
        // handles the request and still attaches the body built from postData or requestBody.
        method = "get";
        engine.setUrl(this.url + "?" + encodeForm(this.formFields));
      }
    }
    if (this.headers != null && this.headers.size() > 0)
    {
      // set headers
      StringBuffer sheaders = new StringBuffer();
      Enumeration headerNames = this.headers.keys();
      while (headerNames.hasMoreElements())
      {
        String headerName = (String)headerNames.nextElement();
        String headerValue = (String)this.headers.get(headerName);
        sheaders.append(headerName);
        sheaders.append(": ");
        if (StringUtils.isNullOrEmpty(headerValue))
          sheaders.append("\"\"");
        else
          sheaders.append(headerValue);
        sheaders.append("\r\n");
      }

      // Each header is written as "Name: value" plus CRLF, then the final CRLF is cut off. For
      // {"A":"1","B":""} the engine gets A: 1, CRLF, then B: "" (two quote characters stand in for
      // an empty value). Order follows Hashtable enumeration, so it is not the insertion order.
      engine.setOtherHeaders(sheaders.toString().substring(0, sheaders.length() - 2));
    }

    // An inline byte body takes precedence over postData. The text body is encoded with the
    // charset current at send time.
    byte[] body = (requestBody == null)
        ? StringUtils.getBytes(postData, charset)
            : requestBody;
    if (method.equalsIgnoreCase("patch")) {
      engine.setHttpMethod("PATCH");
      engine.setPostData(body);
    }
    else if (method.equalsIgnoreCase("put")) {
      engine.setHttpMethod("PUT");
      engine.setPostData(body);
    }
    else if (method.equalsIgnoreCase("post")) {

      String postdatamode = this.postDataMode;
      if (postdatamode.equalsIgnoreCase("querystring")) {
        // encode form fields into query string and append to url
        engine.setUrl(this.url + "?" + encodeForm(this.formFields));
        engine.setHttpMethod("GET");
      }
      else if (postdatamode.equalsIgnoreCase("multipartformdata")) {
        // encode form fields as multipart
        if (StringUtils.isNullOrEmpty(boundary))
          initBoundary();

        engine.setHttpMethod("POST");
        engine.setContentType("multipart/form-data; boundary=\"" + boundary + "\"");

        // move form values to upload buffer
        byte[] tempbuffer = copyOf(new byte[0], this.boundaryBytes.length);
        copyInto(this.boundaryBytes, tempbuffer, 0);

        // encode the form fields
        if (this.formFields != null && this.formFields.size() > 0) {
          byte[] inbuffer = StringUtils.getBytes(buildFormData(this.formFields), this.charset);
          int start = tempbuffer.length;
          tempbuffer = copyOf(tempbuffer, tempbuffer.length + inbuffer.length);
          copyInto(inbuffer, tempbuffer, start);
        }

        // append trailing boundary to end
        int start = tempbuffer.length;
        tempbuffer = copyOf(tempbuffer, start + 2);
        // Both bytes are '-'. Together with the last "--" + boundary they form the closing
        // delimiter "--boundary--".
        copyInto(new byte[] {(byte) '-', 0x2D }, tempbuffer,
            start);

        // submit data
        engine.setPostData(tempbuffer);

      }
      else {
        // default to post
        engine.setHttpMethod("POST");

        // Form fields are encoded only when there is neither postData nor requestBody. With no
        // fields this yields an empty body.
        if (body == null || body.length == 0)
          // encode form fields
          body = StringUtils.getBytes(encodeForm(this.formFields), this.charset);

        // A content type set earlier on the engine is left as is, so callers can send JSON or
        // other raw bodies through POST.
        if (StringUtils.isNullOrEmpty(engine.getContentType()))
          engine.setContentType("application/x-www-form-urlencoded");

        engine.setPostData(body);
      }
    }
    else if (method.equalsIgnoreCase("get"))
    {
      // The referrer is only sent on GET; other methods leave any earlier referrer on the engine
      // as it was.
      engine.setReferer(this.referrer);
      engine.setHttpMethod("GET");
      engine.setPostData(body);
    }
    else if (method.equalsIgnoreCase("delete"))
    {
      // DELETE sets no body of its own.
      engine.setHttpMethod("DELETE");
    }
    else if (method.equalsIgnoreCase("upload"))
    {
      // encode multipart request
      if (StringUtils.isNullOrEmpty(boundary))
        initBoundary();

      engine.setHttpMethod("POST");
      engine.setContentType("multipart/form-data; boundary=\"" + boundary + "\"");

      // move form values to upload buffer
      byte[] tempbuffer = copyOf(new byte[0], this.boundaryBytes.length);
      copyInto(this.boundaryBytes, tempbuffer, 0);

      // encode the form fields
      if (this.formFields != null && this.formFields.size() > 0) {
        byte[] inbuffer = StringUtils.getBytes(buildFormData(this.formFields), this.charset);
        int start = tempbuffer.length;
        tempbuffer = copyOf(tempbuffer, tempbuffer.length + inbuffer.length);
        copyInto(inbuffer, tempbuffer, start);
      }

      // move buffered data to upload buffer
      if (this.uploadBuffer != null && this.uploadBuffer.length > 0) {
        int start = tempbuffer.length;
        tempbuffer = copyOf(tempbuffer, tempbuffer.length + this.uploadBuffer.length);
        copyInto(this.uploadBuffer, tempbuffer, start);
      }

      // append trailing boundary to end
      int start = tempbuffer.length;
      tempbuffer = copyOf(tempbuffer, start + 2);
      copyInto(new byte[] {(byte) '-', 0x2D }, tempbuffer, start);

      // submit data
      engine.setPostData(tempbuffer);
    }
    else
    {
      // Any other method name is upper-cased and sent without a body being set here; for example,
      // "propfind" becomes PROPFIND.
      engine.setHttpMethod(method.toUpperCase());
    }

    try
    {
      // make request
      engine.setStartByte(0L);
      // The request line is logged before sending; the detailed request and response entries in
      // the finally block are written even when the request throws.
      if (!StringUtils.isNullOrEmpty(logFile)) {
        if (!StringUtils.isNullOrEmpty(connectionId)) {
          LogManager.getLogger(logFile).log(2, "[Connection {0}] [Request] {1} {2}",
              new String[] {connectionId, method.toUpperCase(), engine.getUrl()});
        }
        else
          LogManager.getLogger(logFile).log(2,
              "[Request] {0} {1}",
              new String[] {method.toUpperCase(), engine.getUrl()});
      }

      // Only GET, HEAD and PUT have their own engine calls. PATCH, DELETE, upload, POST and custom
      // methods all go through engine.post, with the verb already chosen by setHttpMethod.
      if (method.equalsIgnoreCase("get"))
        engine.get(engine.getUrl());
      else if (method.equalsIgnoreCase("head"))
        engine.head(engine.getUrl());
      else if (method.equalsIgnoreCase("put"))
        engine.put(engine.getUrl());
      else
        engine.post(engine.getUrl());

      // This is read before headers are parsed, so responseBytes is set even if decoding below
      // fails.
      responseBytes = engine.getTransferredData();

      // Lines without ": " (such as the status line) are skipped. A value is everything after the
      // first ": ". Keys are lower-cased, so getContentType can look up "content-type". A repeated
      // header keeps only its last value.
      String[] headers = StringUtils.split(engine.getTransferredHeaders(), "\r\n");
      for (int i = 0; i < headers.length; i++)
      {
        String line = headers[i];
        if (line.indexOf(": ") > -1)
        {
          String value = line.substring(line.indexOf(": ") + 2);
          String key = line.substring(0, line.indexOf(": "));
          // Set-Cookie lines are left out because cookies reach responseCookies through onCookie.
          if (!key.equalsIgnoreCase("Set-Cookie"))
            responseHeaders.put(key.toLowerCase(), value);

        }
      }

      // The response content-type may have a charset specified in the header
      // which we'll attempt to parse and use.
      String cType = parseCharset(getContentType());
      if (!StringUtils.isNullOrEmpty(cType)) {
        try {
          // A charset named in the response Content-Type wins. If decoding with it throws, the
          // configured charset is used instead.
          responseText = StringUtils.decodeBytes(responseBytes, cType);
        } catch (Exception e) {
          responseText = StringUtils.decodeBytes(responseBytes, this.charset);
        }
      }
      else
        responseText = StringUtils.decodeBytes(responseBytes, this.charset);

    } catch (Exception e) {

      // On failure, responseText still receives whatever body was transferred, so the caller can
      // read the error body. responseBytes keeps its previous value.
      responseText = StringUtils.decodeBytes(engine.getTransferredData(), charset);
      throw new HttpRequestException(e);

    } finally {

      // log the request and response when a log file is set
      if (!StringUtils.isNullOrEmpty(logFile)) {
        if (!StringUtils.isNullOrEmpty(connectionId)) {
          LogManager.getLogger(logFile).log(2,
              "[Connection: {0}] [Response] {1}, {2} Bytes Transferred",
              new String[] {connectionId,
              engine.getStatusLine(),
              engine.config("BytesTransferred")});
        }
        else
          LogManager.getLogger(logFile).log(2,
              "[Response] {0}, {1} Bytes Transferred",
              new String[] {engine.getStatusLine(),
              engine.config("BytesTransferred")});

        // log request.
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(connectionId)) {
          sb.append("[Connection: ")
            .append(connectionId)
            .append("]\t");
        }
        sb.append("[Request]\r\n[HTTP Headers]\r\n");

        sb.append("HTTP Auth Scheme: ")
          .append(engine.getAuthScheme());
        sb.append("\r\nUser: ")
          .append(engine.getUser());
        sb.append("\r\nPassword: ")
          .append(StringUtils.replaceAll(engine.getPassword(), ".", "*"))
          .append("\r\n");
        // NTLM with no user and no password means the engine is expected to use cached
        // credentials. A 401 in that case is explained in the log.
        if (engine.getAuthScheme() == AUTH_NTLM &&
            StringUtils.isNullOrEmpty(engine.getUser()) &&
            StringUtils.isNullOrEmpty(engine.getPassword())) {
          sb.append("NTLM: User and password were not specified, using credentials from the credential cache.\r\n");
          if (statusCode == 401)
            sb.append("NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n");
        }
        if (engine.getAuthScheme() == AUTH_NEGOTIATE) {
          sb.append(engine.config("KerberosLog"));
        }
        sb.append(engine.config("SentHeaders"));

        // log request body if verbosity permits
        if (verbosity >= 1) {
          // Request bodies are logged from verbosity 1, which is the default. hideRequestFromLog
          // replaces the body with a notice and does not drop it.
          byte[] requestBytes = engine.getPostData();
          if (requestBytes != null) {
            if (hideRequestFromLog)
              sb.append("Request may contain sensitive data and has been redacted.");
            else
              sb.append(StringUtils.decodeBytes(requestBytes, StringUtils.UTF8_CHARSET));
          }
        }
        sb.append("\r\n");

        // log request details
        LogManager.getLogger(logFile).write(3, sb.toString());

        // log response
        sb.setLength(0);
        if (!StringUtils.isNullOrEmpty(connectionId))
          sb.append("[Connection: " + connectionId + "]\t");

        sb.append("[Response]\r\n[HTTP Headers]\r\n")
        .append(engine.getStatusLine())
        .append("\r\n")
        .append(engine.getTransferredHeaders());

        // log response body if verbosity permits
        if (verbosity >= 1 && !hideResponseFromLog) {
          // hideResponseFromLog omits the response body entirely; the response headers are still
          // logged.
          byte[] responseBytes = engine.getTransferredData();
          if (responseBytes != null)
            sb.append(StringUtils.decodeBytes(responseBytes, StringUtils.UTF8_CHARSET));
        }
        LogManager.getLogger(logFile).write(3, sb.toString());

      }
    }
    }
  }

  /** Generates a boundary and encodings for multipart requests.  */
  private void initBoundary()
      throws HttpRequestException {

    // initialize boundary
    this.boundary = "####RSSBus.IHttpService." + (new Date()).getTime() +
        "." + "RSSBus.IHttpService####";
    // The dashes prefix is stored in the bytes but not in boundary, which is what the Content-Type
    // parameter names. Changing the charset later does not re-encode these bytes.
    this.boundaryBytes = StringUtils.getBytes("--" + boundary, charset);

  }

  /**
   * Reads test response data from a test file as well as test options.
   *
   * The following options are used to parse the test response data and
   * validate certain properties:
   *
   * - requestlines (optional): used to inform the class which lines of the
   *   test file to read and use to validate the request. specified as, for
   *   example: "requestlines=8,23" if the request starts on line 8 and ends
   *   on line 23.
   * - responselines (optional): used to inform the class which lines of the
   *   test file to read and use as the response body. specified as, for
   *   example: "responselines=24,29" if the response starts on line 24 and
   *   ends on line 29.
   * - responseheaders (optional): used to inform the class which lines of
   *   the test file to read and use as the response headers. specified as,
   *   for example: "responseheaders=12,21" if the headers start on line 12
   *   and end on line 21.
   * - ignoreorder (optional): if specified, permits differences in order
   *   when validating xml or json.
   * - caseinsensitive (optional): if specified, permits differences in case
   *   when validating names.
   * - nextdata (optional): specifies a line to jump to when the sequence is
   *   greater than 1. where the line numbers are specified, data can be set
   *   to use a starting line other than that specified by "requestlines" or
   *   "responselines". use to test sequenced/repeated queries. specified as,
   *   for example: "nextdata=60" to load a new set of data on line 60.
   * - validaterequest (optional): used to specify how the data should be
   *   validated when the request is received. specified as, for example,
   *   "validaterequest=xml". possible values include, xml, json, and text.
   * - validateurl (optional): the expected request URL.
   * - validatehttpmethod (optional): the expected HTTP method.
   */
  private void replayTestFile(String method) throws CacheException  {

    // Every request reparses the whole file from the top, so edits take effect on the next call.
    String testData = StringUtils.readFile(testFile);

    // determine line-format of test-data
    String lineSeparator = "\r\n";
    // CRLF is preferred over LF. A file with neither gets an empty separator, which skips the
    // directive scan, so no request is validated and the response is empty.
    if (testData.indexOf(lineSeparator) <= -1) {
      if (testData.indexOf("\n") > -1)
        lineSeparator = "\n";
      else
        lineSeparator = "";
    }

    String validaterequest = "xml";
    int responseHeadersEnd = -1;
    int responseHeadersStart = -1;
    int requestLinesEnd = -1;
    int requestLinesStart = -1;
    int responseLinesEnd = -1;
    int responseLinesStart = -1;
    boolean validatestrings = true;
    boolean ignoreorder = false;

    // get individual lines
    String[] lines = StringUtils.split(testData, lineSeparator);

    if (lineSeparator.length() > 0) {

      // read through test file setting relevant data
      int workingLine = 0;
      int quickscan = 0;
      int nextData = -1;

      while (true) {
        if (workingLine >= lines.length) {

          // ran past the end of the test file
          throw new HttpRequestException(
              "The working line: " + workingLine + " is greater than file lines.");

        }

        // Directives on a line are separated by "|" and trimmed. Prefixes match without regard to
        // case, but the values after "=" keep their case.
        String[] temp = StringUtils.split(lines[workingLine], "|");
        for (int j = 0; j < temp.length; j++) {

          temp[j] = temp[j].trim();

          if (temp[j].toLowerCase().startsWith("requestlines=")) {
            // requestlines specified
            temp[j] = temp[j].substring(13);
            // The substring offsets equal the prefix lengths: "requestlines=" is 13 characters,
            // "responselines=" 14, and "responseheaders=" and "validaterequest=" 16 each. A range
            // needs a comma that is not the first character; for example, "8,23" gives start 8 and
            // end 23.
            if (temp[j].indexOf(",") > 0 && temp[j].indexOf(",") < temp[j].length()) {
              // start line and end line are specified
              requestLinesStart = StringUtils.parseInt(temp[j].substring(0, (temp[j].indexOf(","))));
              requestLinesEnd = StringUtils.parseInt(temp[j].substring(temp[j].indexOf(",") + 1));
            }

          } else if (temp[j].toLowerCase().startsWith("responselines=")) {
            // responselines specified
            temp[j] = temp[j].substring(14);
            if (temp[j].indexOf(",") > 0 && temp[j].indexOf(",") < temp[j].length()) {
              // start line and end line are specified
              responseLinesStart = StringUtils.parseInt(temp[j].substring(0, (temp[j].indexOf(","))));
              responseLinesEnd = StringUtils.parseInt(temp[j].substring(temp[j].indexOf(",") + 1));
            }

          } else if (temp[j].toLowerCase().startsWith("responseheaders=")) {

            // responseheaders specified
            temp[j] = temp[j].substring(16);
            if (temp[j].indexOf(",") > 0 && temp[j].indexOf(",") < temp[j].length()) {
              // start line and end line are specified
              responseHeadersStart = StringUtils.parseInt(temp[j].substring(0, (temp[j].indexOf(","))));
              responseHeadersEnd = StringUtils.parseInt(temp[j].substring(temp[j].indexOf(",") + 1));
            }

          } else if (temp[j].toLowerCase().startsWith("validaterequest=")) {

            // validaterequest specified
            validaterequest = temp[j].substring(16);

          } else if (temp[j].toLowerCase().equals("caseinsensitive")) {

            // validatestrings specified
            validatestrings = false;

          } else if (temp[j].toLowerCase().equals("ignoreorder")) {

            // ignoreorder specified
            ignoreorder = true;

          } else if (temp[j].toLowerCase().startsWith("nextdata=")) {

            // determine if new set of data should be specified
            nextData = StringUtils.parseInt(temp[j].substring(9));

          } else if (temp[j].toLowerCase().startsWith("validateurl=")) {

            // compare str with url to ensure same request
            String str = temp[j].substring(12);
            // The URL is compared exactly, including case and query string.
            if (!str.equals(this.url))
              throw new HttpRequestException("The submitted url does not match the expected url.\r\nSubmitted " +
                    this.url + ".\r\nExpected " + str);

          } else if (temp[j].toLowerCase().startsWith("validatehttpmethod=")) {

            // compare str with the request method
            String str = temp[j].substring(19);
            if (!str.equalsIgnoreCase(method))
              throw new HttpRequestException("The submitted method does not match the expected method. Submitted " +
                    method + ". Expected " + str + ".");

          }
        }

        if (nextData != -1) {
          // determine if we need to quick-scan
          if (quickscan != sequenceCount) {
            quickscan++;
            workingLine = nextData - 1;
            nextData = -1;
            continue;
          }
          else {
            sequenceCount++;
          }
        }

        // With no further nextdata on the final line, the shared counter restarts. sequenceCount
        // is static, so the sequence is shared by every connector in the JVM.
        if (nextData == -1)
          HttpConnector.resetSequence();
        break;
      }
    }

    // request and response text
    String req = "";
    String resp = "";
    boolean validaterequestdata = false;

    // populate request data
    if (requestLinesEnd > -1 || requestLinesStart > -1) {
      validaterequestdata = true;
      // Ranges are 1-based and inclusive, and must satisfy 1 <= start <= end <= line count. For
      // "8,23", indexes 7 through 22 are used. Each line is re-joined with CRLF whatever the file
      // used.
      if (!(requestLinesEnd > requestLinesStart - 1 &&
          requestLinesStart - 1 > -1 &&
          requestLinesEnd <= lines.length))
        throw new HttpRequestException("There is a problem with the test. Please make sure the RequestLines are set properly.");

      for (int i = requestLinesStart - 1; i < requestLinesEnd; i++)
        req = req + lines[i] + "\r\n";
    }

    // populate headers
    if (responseHeadersEnd > -1 || responseHeadersStart > -1) {
      // Unlike the request range, a bad header or response range is reported only when one of its
      // bounds was given.
      if (responseHeadersEnd > responseHeadersStart - 1 &&
          responseHeadersStart - 1 > -1 &&
          responseHeadersEnd <= lines.length) {
        for (int i = responseHeadersStart - 1; i < responseHeadersEnd; i++) {
          String str = lines[i];
          try {
            // A header line without ": " makes substring throw, which is reported as a test-setup
            // error. Headers are stored lower-cased both locally and on the engine.
            String key = str.substring(0, str.indexOf(": "));
            String value = str.substring(str.indexOf(": ") + 2);
            responseHeaders.put(key.toLowerCase(), value);
            engine.addResponseHeader(key.toLowerCase(), value);
          }
          catch (Exception e) {
            throw new HttpRequestException("There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
          }

        }
      } else
        throw new HttpRequestException("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
    }

    // populate response
    if (responseLinesEnd > -1 || responseLinesStart > -1) {
      if (responseLinesEnd > responseLinesStart - 1 &&
          responseLinesStart - 1 > -1 &&
          responseLinesEnd <= lines.length) {
        for (int i = responseLinesStart - 1; i < responseLinesEnd; i++)
          resp = resp + lines[i] + "\r\n";
      } else
        throw new HttpRequestException("There is a problem with the test. Please make sure the ResponseLines are set properly.");
    }

    // test data as necessary
    if (validaterequestdata) {
      // Only postData is checked. A body given through requestBody or setBodyStream counts as
      // missing here.
      if (StringUtils.isNullOrEmpty(postData))
        throw new HttpRequestException("Component failed to submit postdata when postdata was expected.");
      else {
        // The validation type defaults to "xml" when no validaterequest directive is present.
        if (validaterequest.toLowerCase().equals("xml")) {
          XmlElement3 test = new XmlElement3();
          XmlElement3 valid = new XmlElement3();
          test.config("ResolveXPathOnSet=false");
          valid.config("ResolveXPathOnSet=false");
          test.setInputText(postData);
          valid.setInputText(req);
          test.setXPath("/[1]");
          valid.setXPath("/[1]");
          compareXml(test, valid, validatestrings, ignoreorder);
        } else if (validaterequest.toLowerCase().equals("json")) {
          JsonElement test = new JsonElement();
          JsonElement valid = new JsonElement();
          test.setInputText(postData);
          valid.setInputText(req);
          test.setXPath("/");
          valid.setXPath("/");
          compareJson(test, valid, validatestrings, ignoreorder);
        } else if (validaterequest.toLowerCase().equals("text")) {
          // Text mode compares after trimming both sides, so leading and trailing whitespace and
          // line endings are ignored.
          if (!req.trim().equals(postData.trim()))
            throw new HttpRequestException("The submitted request text does not match the expected request text.");
        } else
          throw new HttpRequestException("Unable to validate a request of type " + validaterequest + ". Only XML, JSON, and TEXT are currently supported.");
      }
    }

    // populate response
    this.responseText = resp;
    // The listener progress below works on these bytes, not on the string.
    this.responseBytes = StringUtils.toBytes(resp);

    // propagate response to event listener to update progress
    if (eventListener != null) {
      int start = 0;
      int end = 0;
      // The response is sent to the listener in chunks of up to 1024 bytes. For 2500 bytes the
      // chunks are 1024, 1024 and 452. The second argument passed is the chunk length and the
      // third is a fixed 10. Nothing is sent for an empty response.
      while (end < responseBytes.length) {
        start = end;
        end += (start + 1024 < responseBytes.length) ? 1024 : responseBytes.length - start;
        byte[] temp = new byte[end - start];
        for (int i = 0; i < temp.length; i++)
          temp[i] = responseBytes[start + i];

        // Operation 1 is passed for each replayed chunk.
        eventListener.onData(1, end - start, 10, temp);
      }
    }
  }

  /**
   * Recursively compares the element at each handle's current XPath. With validatestrings false,
   * only element names and prefixes (element and attribute) are compared without case. Attribute
   * values and element text are always compared exactly. Attributes are matched by position, child
   * counts must be equal, and an expected text of "*" accepts any value.
   */
  private void compareXml(XmlElement3 test, XmlElement3 valid, boolean validatestrings, boolean ignoreorder)
      throws CacheException {

    // compare element name
    if ((!validatestrings && !valid.getElementName().toLowerCase().equals(test.getElementName().toLowerCase())) ||
        (validatestrings && !valid.getElementName().equals(test.getElementName())))
      throw new HttpRequestException("Element names do not match. Expected " + valid.getElementName() + " but found " + test.getElementName());

    // compare prefix
    if ((!validatestrings && !valid.getPrefix().toLowerCase().equals(test.getPrefix().toLowerCase())) ||
        (validatestrings && !valid.getPrefix().equals(test.getPrefix())))
      throw new HttpRequestException("Prefixes do not match. For element " + valid.getElementName() + " expected prefix " + valid.getPrefix() +
          " but found " + test.getPrefix());

    // compare child count
    if (valid.getChildCount() != test.getChildCount())
      throw new HttpRequestException("Children count does not match for element " + valid.getElementName() + ".");

    // compare attributes
    if (valid.getAttributeCount() != test.getAttributeCount())
      throw new HttpRequestException("Attribute count does not match for element " + valid.getElementName() + ".");

    // compare attributes names and values
    for (int j = 0; j < valid.getAttributeCount(); j++) {

      if ((validatestrings && !valid.getAttributeName(j).equals(test.getAttributeName(j))) ||
          (!validatestrings && !valid.getAttributeName(j).toLowerCase().equals(test.getAttributeName(j).toLowerCase())))
        throw new HttpRequestException("Attributes do not match for element " + valid.getElementName() + ". Expected attribute named " +
            valid.getAttributeName(j) + " but instead found " + test.getAttributeName(j) + ".");

      if ((validatestrings && !valid.getAttributePrefix(j).equals(test.getAttributePrefix(j))) ||
          (!validatestrings && !valid.getAttributePrefix(j).toLowerCase().equals(test.getAttributePrefix(j).toLowerCase())))
        throw new HttpRequestException("Attribute prefixes do not match for element " + valid.getElementName() + " attribute " +
            valid.getAttributeName(j) + ". Expected prefix " + valid.getAttributePrefix(j) + " but instead found " + test.getAttributePrefix(j) + ".");

      if (!valid.getAttributeValue(j).equals(test.getAttributeValue(j)))
        throw new HttpRequestException("Attribute values do not match for element " + valid.getElementName() + " attribute " + valid.getAttributeName(j) +
            ". Expected value " + valid.getAttributeValue(j) + " but instead found " + test.getAttributeValue(j) + ".");
    }

    // compare element value
    if (!valid.getText().equals("*") && !valid.getText().equals(test.getText()))
      throw new HttpRequestException("Element values do not match. Expected element " + valid.getElementName() +
          " to have value " + valid.getText() + ", but instead found " + test.getText() + ".");

    // Both handles are moved to the same child path built from valid's current path. After
    // recursing, both are restored to that parent path.
    for (int j = 0; j < valid.getChildCount(); j++) {

      // set some current paths
      String standardpath = valid.getXPath();
      valid.setXPath(standardpath + "/[" + (j + 1) + "]");
      test.setXPath(standardpath + "/[" + (j + 1) + "]");

      // elements may be rearranged
      if (ignoreorder && !test.getElementName().equalsIgnoreCase(valid.getElementName())) {
        // find corresponding node if exists
        test.setXPath(standardpath);
        // With ignoreorder, the first test child whose name matches ignoring case is used. If none
        // matches, test is left on the parent path for the recursive comparison.
        for (int k = 0; k < test.getChildCount(); k++) {
          // update some current paths
          test.setXPath(standardpath + "/[" + (k + 1) + "]");
          if (test.getElementName().equalsIgnoreCase(valid.getElementName()))
            break;
          else
            test.setXPath(standardpath);
        }
      }

      compareXml(test, valid, validatestrings, ignoreorder);
      valid.setXPath(standardpath);
      test.setXPath(standardpath);
    }
  }

  /**
   * Same walk as compareXml, but without prefixes, attributes or a wildcard: values must be
   * exactly equal. validatestrings applies only to element names.
   */
  private void compareJson(JsonElement test, JsonElement valid, boolean validatestrings, boolean ignoreorder)
      throws CacheException {
    if ((!validatestrings && !valid.getElementName().toLowerCase().equals(test.getElementName().toLowerCase())) ||
        (validatestrings && !valid.getElementName().equals(test.getElementName())))
      throw new HttpRequestException("Element names do not match. Expected " + valid.getElementName() + " but found " + test.getElementName());

    if (valid.getChildCount() != test.getChildCount())
      throw new HttpRequestException("Children count does not match for element " + valid.getElementName() + ".");

    if (!valid.getValue().equals(test.getValue())) {
      throw new HttpRequestException("Element values do not match. Expected element " + valid.getElementName() +
          " to have value " + valid.getValue() + ", but instead found " + test.getValue() + ".");
    }

    for (int j = 0; j < valid.getChildCount(); j++) {

      // set some current paths
      String standardpath = valid.getXPath();
      valid.setXPath(standardpath + "/[" + (j + 1) + "]");
      test.setXPath(standardpath + "/[" + (j + 1) + "]");

      // elements may be rearranged
      if (ignoreorder && !test.getElementName().equalsIgnoreCase(valid.getElementName())) {
        // find corresponding node if exists
        test.setXPath(standardpath);
        // Name matching here always ignores case, regardless of validatestrings.
        for (int k = 0; k < test.getChildCount(); k++) {
          // update some current paths
          test.setXPath(standardpath + "/[" + (k + 1) + "]");
          if (test.getElementName().equalsIgnoreCase(valid.getElementName()))
            break;
          else
            test.setXPath(standardpath);
        }
      }

      compareJson(test, valid, validatestrings, ignoreorder);
      valid.setXPath(standardpath);
      test.setXPath(standardpath);
    }
  }

  /** Builds form data buffer for specified fields. */
  private String buildFormData(Hashtable formFields)
      throws CacheException {

    StringBuffer formEntry = new StringBuffer();
    Enumeration keys = formFields.keys();
    while (keys.hasMoreElements()) {

      // retrieve key and encodings
      String key = (String)keys.nextElement();
      // Each field is CRLF, this header, the value, CRLF and the boundary line. One field "a"="1"
      // after the opening boundary gives "--B", CRLF, the header, "1", CRLF, "--B". Keys and
      // values are inserted without escaping.
      String temp = "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";

      // initialize the boundary
      if (StringUtils.isNullOrEmpty(boundary))
        initBoundary();

      // append string data
      formEntry.append("\r\n");
      formEntry.append(temp);
      formEntry.append((String)formFields.get(key));
      formEntry.append("\r\n");
      // The boundary bytes are decoded back with the charset so they can be appended as text. They
      // were encoded with whatever charset was current when initBoundary ran.
      formEntry.append(StringUtils.decodeBytes(boundaryBytes, charset));

    }

    return formEntry.toString();
  }

  /** Removes a connection from the cache and closes it. */
  private static void removeCachedConnection(String cacheKey) {

    // The containsKey check runs outside the lock, so the entry can be gone by the time of get.
    // The null check below covers that case. Shutdown errors are ignored, so removal always
    // completes.
    if (cacheKey != null && connectionCache.containsKey(cacheKey)) {

      CachedConnection cacheEntry = null;
      synchronized(connectionCache) {
        cacheEntry = connectionCache.get(cacheKey);
        connectionCache.remove(cacheKey);
      }

      if (cacheEntry != null && cacheEntry.connection != null) {
        // attempt to close connection
        try {
          cacheEntry.connection.shutdown(false);
        } catch (Exception ignore) {
        }
      }
    }
  }

  /** Clears internal state between pooled connection use. */
  private void clearState() {

    // This shuts down the pooled engine, which any other connector obtained through the same key
    // still holds. A null cacheKey (not pooled) only resets the flags.
    removeCachedConnection(cacheKey);

    // reset state
    cacheKey = null;
    pooled = false;
    cacheEntry = null;

  }

  /**
   * Encodes a table of form fields into a URL-encoded form string.
   */
  private static String encodeForm(Hashtable formFields) {

    // encode form fields into POST string
    StringBuffer fields = new StringBuffer();
    Enumeration keys = formFields.keys();

    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (fields.length() > 0)
        fields.append("&");

      fields.append(key);
      fields.append("=");
      // Only values are URL-encoded; keys are written as given. For example, {"q":"a b"} becomes
      // "q=" followed by the encoded "a b". An empty table yields "". Field order follows
      // Hashtable enumeration.
      fields.append(StringUtils.urlEncode((String)formFields.get(key)));
    }

    return fields.toString();

  }

  /**
   * Creates a new array of the specified length and copies data from the
   * source array up to the minimum of both lengths.
   */
  private static byte[] copyOf(byte[] source, int size) {

    byte[] newArray = new byte[size];
    // A larger size pads with zero bytes; a smaller size truncates.
    int max = (size < source.length) ? size : source.length;
    for (int i = 0; i < max; i++)
      newArray[i] = source[i];

    return newArray;

  }

  /**
   * Copies bytes starting at the specified offset in
   * the target array.
   */
  private static void copyInto(byte[] sourceArray, byte[] targetArray, int targetOffset) {

    int remaining = targetArray.length - targetOffset;
    // Bytes that would not fit past the end of the target are dropped without an error.
    int copyLength = (remaining < sourceArray.length) ? remaining : sourceArray.length;
    for (int i = 0; i < copyLength; i++)
      targetArray[targetOffset + i] = sourceArray[i];

  }

  /**
   * Cached connection wrapper with expiration tracking.
   */
  class CachedConnection {
    /**
     * Entries expire after more than 20 whole idle minutes. Whole minutes are counted by integer
     * division: 20 minutes 59 seconds gives 20 and is not expired, while 1,260,000 ms gives 21 and
     * is.
     */
    private long timeoutMinutes = 20;
    public HttpEngine connection;
    private Date lastUsed;

    public CachedConnection(HttpEngine connection) {
      this.connection = connection;
      touch();
    }

    public boolean isExpired() {
      if (((new Date()).getTime() - lastUsed.getTime()) / 1000 / 60 > timeoutMinutes)
        return true;
      else
        return false;
    }

    public void touch() {
      lastUsed = new Date();
    }
  }

  /**
   * Sends each engine event to the user's listener first, then updates the owner's status, cookies
   * and file fields. Most events also refresh the pool entry's idle time.
   */
  class EventForwarder implements HttpEventListener {

    private HttpConnector owner;

    public EventForwarder(HttpConnector o) {
      this.owner = o;
    }

    @Override
    public void onStatus(int statusCode, String statusText) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onStatus(statusCode, statusText);
    	}
      // The status is copied after the user listener has run, so the listener still sees the
      // previous status on the owner.
      owner.statusCode = statusCode;
      owner.statusText = statusText;
      touchCache();
    }

    @Override
    public void onProtocol(String line, int statusCode, String statusText) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onProtocol(line, statusCode, statusText);
    	}
      touchCache();
    }

    @Override
    public void onClosed(int opStatus, String opText) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onClosed(opStatus, opText);
    	}
      // clear shared engine state
      this.owner.clearState();
    }

    @Override
    public void onProgress(int operation) {
      if (this.owner.eventListener != null) {
        this.owner.eventListener.onProgress(operation);
      }
      touchCache();
    }

    @Override
    public void onErrorStatus(int statusCode, String statusText) {
        if (this.owner.eventListener != null) {
            this.owner.eventListener.onErrorStatus(statusCode, statusText);
        }
        // When error statuses are ignored, the status from onStatus/onVersion remains the reported
        // one.
        if (!StringUtils.ignoreErrorStatus()) {
            this.owner.statusCode = statusCode;
            this.owner.statusText = statusText;
        }
        touchCache();
    }

    @Override
    public void onHeader(String key, String value) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onHeader(key, value);
    	}
      touchCache();
    }

    @Override
    public void onRetryDecision(String method, boolean[] retry) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onRetryDecision(method, retry);
    	}

      // retry while the connection is still established
      if (this.owner.isConnected()) {
        // While connected, retry is forced on even if the user listener declined it. The tables
        // are cleared so the retried response does not mix with the first.
        retry[0] = true;
        // clear headers and cookies
        this.owner.responseHeaders.clear();
        this.owner.responseCookies.clear();
      }

      touchCache();
    }

    @Override
    public void onCookie(String name, String value, String expires,
        String domain, String path, boolean secure) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onCookie(name, value, expires, domain, path, secure);
    	}

      String cookieValue = value;
      if (!StringUtils.isNullOrEmpty(expires))
        cookieValue += "; expires=" + expires;
      if (!StringUtils.isNullOrEmpty(domain))
        cookieValue += "; domain=" + domain;
      if (!StringUtils.isNullOrEmpty(path))
        cookieValue += "; path=" + path;
      if (secure)
        cookieValue += "; secure";

      // Values in responseCookies are either a String or, once a name repeats, a Vector of Strings
      // in arrival order. For example, "sid" sent twice with "a; path=/" and "b" becomes a Vector
      // holding those two strings.
      if (this.owner.responseCookies.containsKey(name)) {
        if (this.owner.responseCookies.get(name) instanceof Vector) {
          ((Vector<String>)this.owner.responseCookies.get(name)).add(cookieValue);
        }
        else {
          Vector<String> temp = new Vector<String>();
          temp.add((String)this.owner.responseCookies.get(name));
          temp.add(cookieValue);
          this.owner.responseCookies.remove(name);
          this.owner.responseCookies.put(name, temp);
        }
      }
      else
        this.owner.responseCookies.put(name, cookieValue);

      touchCache();
    }

    @Override
    public void onVersion(String version, int statusCode, String statusText) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onVersion(version, statusCode, statusText);
    	}
      this.owner.httpVersion = version;
      this.owner.statusCode = statusCode;
      this.owner.statusText = statusText;
      touchCache();
    }

    @Override
    public void onTransfer(int bytesTransferred) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onTransfer(bytesTransferred);
    	}
      touchCache();
    }

    @Override
    public void onData(int operation, long chunkNumber,
        int numChunks, byte[] data) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onData(operation, chunkNumber,
          numChunks, data);
    	}
    
      touchCache();
    }

    @Override
    public void onMessage(String message) {
    	if (this.owner.eventListener != null) {
    		this.owner.eventListener.onMessage(message);
    	}
      touchCache();
    }

    @Override
    public void onFile(byte[] data,
        String name, String mimeType, String httpCode, boolean[] findUp) {
      try {
        // Certificate verification decides findUp[0] before the user listener runs, and any
        // Throwable rejects. The listener is called afterwards and can still change the result.
        findUp[0] = CertificateHandler
            .verifyServerCertificate(this.owner.sslCert, this.owner.logFile,
                data, findUp[0]);
      } catch (Throwable e) {
        findUp[0] = false;
      }

      if (this.owner.eventListener != null) {
        this.owner.eventListener.onFile(data, name, mimeType, httpCode, findUp);
      }

      this.owner.fileData = data;
      this.owner.fileType = mimeType;
      this.owner.fileName = name;
      this.touchCache();
    }

    private void touchCache() {
      if (this.owner.cacheEntry != null) {
        this.owner.cacheEntry.touch();
      }
    }
  }

}
