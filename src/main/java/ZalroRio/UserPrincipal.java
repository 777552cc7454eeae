package ZalroRio;

import java.security.Principal;

/** The MySQL account a session logged in as: 'user'@'host'. */
class UserPrincipal implements Principal {
  private final String user;
  private final String host;

  UserPrincipal(String user, String host) {
    this.user = user;
    this.host = host;
  }

  public String getUser() {
    return user;
  }

  public String getHost() {
    return host;
  }

  /** The account name as MySQL's CURRENT_USER gives it: user@host. */
  @Override
  public String getName() {
    return user + "@" + host;
  }

  @Override
  public String toString() {
    return getName();
  }
}
