package ZalroRio;

/**
 * A proxy's connection settings: type (0 none, 1 tunnel, 2 SOCKS4, 3 SOCKS5), port, whether the
 * connection to it is secured with TLS, and the credentials with their realm.
 */
public class ProxySettings {
  private boolean secure = false;
  private int type = 0;
  private String user = "";
  private String password = "";
  private int port = 0;
  private String realm = "";

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    if (type < 0 || type > 3) {
      throw new DecodeException("The Enum value '" + type + "' is invalid.");
    }
    this.type = type;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user == null ? "" : user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password == null ? "" : password;
  }

  /** The port set, or the type's usual one (1080 for SOCKS, 8080 otherwise) when none is. */
  public int getPort() {
    return port > 0 ? port : (type == 2 || type == 3 ? 1080 : 8080);
  }

  public void setPort(int port) {
    if (port < 0 || port > 65535) {
      throw new DecodeException("The port " + port + " is out of range.");
    }
    this.port = port;
  }

  public String getRealm() {
    return realm;
  }

  public void setRealm(String realm) {
    this.realm = realm == null ? "" : realm;
  }
}
