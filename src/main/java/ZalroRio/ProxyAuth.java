package ZalroRio;

/** Credentials for a proxy: user, password and the NTLM domain, empty when new. */
public class ProxyAuth {
  private String user = "";
  private String password = "";
  private String domain = "";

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

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain == null ? "" : domain;
  }
}
