package ZalroRio;

import java.sql.SQLException;

/**
 * An error creating a driver JDBC object (JdbcObjectFactory): the message is the cause's.
 */
public class FactoryException extends SQLException {
  public FactoryException(String message) {
    super(message);
  }
}
