package ZalroRio;

/** An unchecked carrier for an error raised where only unchecked errors may pass. */
public class WrappedException extends RuntimeException {
  public WrappedException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
