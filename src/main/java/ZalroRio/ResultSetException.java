package ZalroRio;

import java.sql.SQLException;

/**
 * An error reading a driver result set (a value that does not convert, a read before next(), an
 * unsupported JDBC call).
 */
public class ResultSetException extends SQLException {
  public ResultSetException(String message) {
    super(message);
  }
}
