package ZalroRio;

/**
 * An error the driver itself raises (a feature it does not support, a resource it could not
 * release).
 */
public class DriverException extends SqlException {
  public DriverException(String message) {
    super("DriverException", message);
  }
}
