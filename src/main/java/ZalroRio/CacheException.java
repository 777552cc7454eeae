package ZalroRio;

/**
 * The driver's base error: a source (the operation, tag or method that failed) and a message.
 *
 * The project's exception family is unchecked, and this is its root for the driver:
 * SqlException extends CacheException. Visitor.visit declares CacheException while
 * ValueMatcher overrides it throwing SqlException and CheckTag calls it from a method that
 * declares only SqlException; HubspotExecutor catches SqlException around calls that throw
 * CacheException; and the libraries throw ErrorCodeException, DecodeException and
 * CodecException from methods with no throws clause. Only an unchecked family compiles
 * against all of these callers. ErrorCodeException is the coded base of the library errors.
 */
public class CacheException extends RuntimeException {
  private final String source;

  public CacheException(String source, String message) {
    super(message);
    this.source = source;
  }

  public CacheException(String source, String message, Throwable cause) {
    super(message, cause);
    this.source = source;
  }

  public String getSource() {
    return source;
  }
}
