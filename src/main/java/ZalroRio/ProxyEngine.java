package ZalroRio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A connection to a proxy server: its host, settings (type, port, TLS, credentials) and the
 * options that shape how values are sent to it (charset, locale, time zone, timeout, retries).
 * connect/open make the TCP (or TLS, when secure) connection, retrying as set; start/stop switch
 * the proxy on and off; every step is reported to the ProxyEventListener, except setting changes
 * while initializing.
 */
public class ProxyEngine {
  /** Event types reported through logEvent. */
  public static final int EVENT_SETTING = 1;
  public static final int EVENT_CONNECTED = 2;
  public static final int EVENT_DISCONNECTED = 3;
  public static final int EVENT_STARTED = 4;
  public static final int EVENT_STOPPED = 5;

  private static final String AGENT = "Example Data Provider Engine - www.dataprovider.example";

  /** While true, setting changes are not reported. */
  public boolean initializing = false;

  private final ProxyEventListener listener;
  private final Object owner;
  private final ProxySettings settings = new ProxySettings();
  private boolean active = false;
  private String host = "";
  private String domain = "";
  private String scheme = "http";
  private String charset = "";
  private String locale = "";
  private String timezone = "";
  private int timeout = 60;
  private int retries = 0;
  private boolean authEnabled = false;
  private Socket socket;

  public ProxyEngine(ProxyEventListener listener, Object owner) {
    this.listener = listener;
    this.owner = owner;
  }

  public Object getOwner() {
    return owner;
  }

  public ProxySettings getProxySettings() {
    return settings;
  }

  public void setActive(boolean active) {
    this.active = active;
    changed("active", String.valueOf(active));
  }

  public String getProxyHost() {
    return host;
  }

  public void setProxyHost(String host) {
    this.host = host == null ? "" : host.trim();
    changed("host", this.host);
  }

  public void setProxyDomain(String domain) {
    this.domain = domain == null ? "" : domain;
    changed("domain", this.domain);
  }

  public boolean isProxyAuthEnabled() {
    return authEnabled;
  }

  public void setProxyAuthEnabled(boolean enabled) {
    this.authEnabled = enabled;
    changed("auth", String.valueOf(enabled));
  }

  /** Takes the credentials; null clears them and turns proxy authentication off. */
  public void setProxyAuth(ProxyAuth auth) {
    if (auth == null) {
      settings.setUser("");
      settings.setPassword("");
      domain = "";
      authEnabled = false;
    } else {
      settings.setUser(auth.getUser());
      settings.setPassword(auth.getPassword());
      domain = auth.getDomain();
      authEnabled = !auth.getUser().isEmpty();
    }
    changed("auth", String.valueOf(authEnabled));
  }

  /** Active, with a host and a type other than none. */
  public boolean isProxyEnabled() {
    return active && !host.isEmpty() && settings.getType() != 0;
  }

  public String getProxyAgent() {
    return AGENT;
  }

  public String getProxyScheme() {
    return scheme;
  }

  public void setProxyScheme(String scheme) {
    String s = scheme == null ? "" : scheme.trim().toLowerCase(Locale.ROOT);
    if (!s.isEmpty() && !s.equals("http") && !s.equals("https") && !s.equals("socks4") && !s.equals("socks5")) {
      throw new DecodeException("The proxy scheme '" + scheme + "' is invalid.");
    }
    this.scheme = s.isEmpty() ? "http" : s;
    changed("scheme", this.scheme);
  }

  /** The charset values are encoded in, UTF-8 when none is set. */
  public String getProxyCharset() {
    return charset;
  }

  public void setProxyCharset(String charset) {
    if (charset != null && !charset.isEmpty() && !Charset.isSupported(charset)) {
      throw new DecodeException("The charset '" + charset + "' is not supported.");
    }
    this.charset = charset == null ? "" : charset;
    changed("charset", this.charset);
  }

  public String getProxyLocale() {
    return locale;
  }

  public void setProxyLocale(String locale) {
    this.locale = locale == null ? "" : locale;
    changed("locale", this.locale);
  }

  public String getProxyTimezone() {
    return timezone;
  }

  public void setProxyTimezone(String timezone) {
    this.timezone = timezone == null ? "" : timezone;
    changed("timezone", this.timezone);
  }

  public void setProxyTimeout(int seconds) {
    if (seconds < 0) {
      throw new DecodeException("The timeout " + seconds + " is invalid.");
    }
    this.timeout = seconds;
    changed("timeout", String.valueOf(seconds));
  }

  public int getProxyRetries() {
    return retries;
  }

  public void setProxyRetries(int retries) {
    if (retries < 0) {
      throw new DecodeException("The retry count " + retries + " is invalid.");
    }
    this.retries = retries;
    changed("retries", String.valueOf(retries));
  }

  /** The receive buffer of the open connection, or the default of 65536 bytes. */
  public int getProxyBufferSize() {
    try {
      return socket != null && !socket.isClosed() ? socket.getReceiveBufferSize() : 65536;
    } catch (IOException ex) {
      return 65536;
    }
  }

  /** The value form-encoded in the proxy's charset. */
  public String encodeValue(String value) {
    if (value == null) {
      return "";
    }
    return URLEncoder.encode(value, charset.isEmpty() ? Charset.forName("UTF-8") : Charset.forName(charset));
  }

  /** Connects to the proxy (TLS when secure), trying 1 + retries times. */
  public void connect() {
    if (host.isEmpty()) {
      throw new DecodeException("The proxy host is not set.");
    }
    disconnect();
    IOException last = null;
    for (int attempt = 0; attempt <= retries; attempt++) {
      Socket s = null;
      try {
        s = settings.isSecure() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        if (s instanceof SSLSocket) {
          SSLParameters params = ((SSLSocket) s).getSSLParameters();
          params.setEndpointIdentificationAlgorithm("HTTPS");
          ((SSLSocket) s).setSSLParameters(params);
        }
        s.connect(new InetSocketAddress(host, settings.getPort()), timeout * 1000);
        s.setSoTimeout(timeout * 1000);
        socket = s;
        report(EVENT_CONNECTED, "Connected to " + host + ":" + settings.getPort());
        return;
      } catch (IOException ex) {
        last = ex;
        closeQuietly(s);
        debug(2, "Connection attempt " + (attempt + 1) + " to " + host + ":" + settings.getPort() + " failed: " + ex.getMessage());
      }
    }
    throw new DecodeException("Unable to connect to the proxy " + host + ":" + settings.getPort() + ": "
        + (last == null ? "" : last.getMessage()));
  }

  /** Connects unless connected already. */
  public void open() {
    if (!isConnected()) {
      connect();
    }
  }

  public void disconnect() {
    if (socket != null) {
      closeQuietly(socket);
      socket = null;
      report(EVENT_DISCONNECTED, "Disconnected from " + host);
    }
  }

  /** Sends what is buffered on the open connection. */
  public void flush() {
    if (!isConnected()) {
      throw new DecodeException("The proxy connection is not open.");
    }
    try {
      OutputStream out = socket.getOutputStream();
      out.flush();
    } catch (IOException ex) {
      throw new DecodeException("Unable to flush the proxy connection: " + ex.getMessage());
    }
  }

  public void start() {
    active = true;
    report(EVENT_STARTED, "Proxy started");
  }

  public void stop() {
    active = false;
    disconnect();
    report(EVENT_STOPPED, "Proxy stopped");
  }

  public void close() {
    stop();
  }

  private boolean isConnected() {
    return socket != null && socket.isConnected() && !socket.isClosed();
  }

  private void changed(String name, String value) {
    if (!initializing && listener != null) {
      listener.logMessage(name, 3, value);
      listener.logEvent(EVENT_SETTING, name + "=" + value);
    }
  }

  private void report(int type, String event) {
    if (listener != null) {
      listener.logEvent(type, stamp() + " " + event);
    }
  }

  private void debug(int level, String text) {
    if (listener != null) {
      listener.logDebug(level, stamp() + " " + text);
    }
  }

  /** The time, in the proxy's locale and time zone. */
  private String stamp() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        locale.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(locale.replace('_', '-')));
    if (!timezone.isEmpty()) {
      format.setTimeZone(TimeZone.getTimeZone(timezone));
    }
    return format.format(new Date());
  }

  private static void closeQuietly(Socket s) {
    if (s != null) {
      try {
        s.close();
      } catch (IOException ignore) {
        // closing anyway
      }
    }
  }
}
