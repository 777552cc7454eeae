package ZalroRio;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The base of the server components: the lock they synchronize on and wait on, the local host
 * and port, TLS settings, options set through ConfigItem, and the event log.
 */
abstract class ServerBase {
  /** How long waitEvent waits on the lock before its caller looks at the state again. */
  static final int WAIT_MILLIS = 100;

  protected final Object parent;
  protected final Object lock;
  protected String host = "";
  protected final AtomicReference<String> bindAddress = new AtomicReference<>("");
  protected boolean secure = false;
  protected int certificateMode = 0;
  protected Object certificate = null;
  private int localPort = 0;

  ServerBase(Object parent, Object lock) {
    this.parent = parent;
    this.lock = lock != null ? lock : new Object();
  }

  /** Reads ("Name") or sets ("Name=value") an option; returns the value read, or "". */
  public String config(String setting) {
    return getOption(new ConfigItem(setting));
  }

  protected String getOption(ConfigItem item) {
    if (item.isNamed("LocalHost")) {
      if (item.isGet()) {
        return getLocalHost();
      }
      setLocalHost(item.getValue());
      return "";
    }
    if (item.isNamed("LocalPort")) {
      if (item.isGet()) {
        return "" + getLocalPort();
      }
      setLocalPort(item.getIntValue());
      return "";
    }
    throw new DecodeException(101, "Unknown configuration option: " + item.getName() + ".");
  }

  public void setLocalPort(int port) {
    if (port < 0 || port > 65535) {
      throw new DecodeException(102, "Invalid port: " + port + ".");
    }
    localPort = port;
  }

  public int getLocalPort() {
    return localPort;
  }

  public void setLocalHost(String localHost) {
    host = localHost == null ? "" : localHost;
    bindAddress.set(StringUtils.normalize(localHost));
  }

  public String getLocalHost() {
    return host;
  }

  /** Called before the server binds: the host to bind is the normalized address set. */
  protected void prepare() {
    String address = bindAddress.get();
    if (address != null && address.length() > 0) {
      host = address;
    }
  }

  public int getCertificateMode() {
    return certificateMode;
  }

  public Object getCertificate() {
    return certificate;
  }

  /** Writes an event to the connection log (ConnectionLogger, when a log folder is set). */
  protected void logEvent(int code, String message) {
    String text = code != 0 ? "[" + code + "] " + message : message;
    ConnectionLogger.log("server", text, 1, ConnectionLogger.defaultDirectory,
        ConnectionLogger.defaultFileName, -1, null);
  }

  /**
   * Waits on the lock until another thread wakes it or a short time has passed; callers
   * test their condition again in a loop. The caller may or may not hold the lock.
   */
  protected void waitEvent() {
    synchronized (lock) {
      try {
        lock.wait(WAIT_MILLIS);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new DecodeException(0, "Interrupted while waiting.");
      }
    }
  }

  protected void handleError(Exception ex) {
    logEvent(DecodeException.errorCode(ex), DecodeException.messageOf(ex));
  }
}
