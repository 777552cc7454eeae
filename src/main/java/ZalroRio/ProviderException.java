package ZalroRio;

/**
 * An error of a provider component (a setting it rejects, a failed operation).
 */
public class ProviderException extends ErrorCodeException {
  public ProviderException(int code, String message) {
    super(code, message);
  }

  public ProviderException(Exception cause) {
    super(cause instanceof ErrorCodeException ? ((ErrorCodeException) cause).getCode() : 0,
        messageOf(cause), cause);
  }
}
