package ZalroRio;

/** An error the driver raises about its own state (a failed close, a feature it lacks). */
public class DriverException extends SqlException {
  public DriverException(String message) {
    super("DriverException", message);
  }
}
