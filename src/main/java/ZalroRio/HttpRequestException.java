package ZalroRio;

/**
 * An HTTP request that failed. For a reply with a status of 400 or more it keeps the status and
 * the reply body, so that a caller (HubspotExecutor) can read the error the server sent. It is a
 * SqlException whose error code is the HTTP status (0 when no reply came).
 */
public class HttpRequestException extends SqlException {
  private final int statusCode;
  private final String statusText;
  private final byte[] body;

  public HttpRequestException(String message) {
    this(0, "", message, null);
  }

  /** Wraps a failure; an HttpRequestException inside keeps its status and body. */
  public HttpRequestException(Exception cause) {
    this(cause instanceof HttpRequestException ? ((HttpRequestException) cause).statusCode : 0,
        cause instanceof HttpRequestException ? ((HttpRequestException) cause).statusText : "",
        ErrorCodeException.messageOf(cause),
        cause instanceof HttpRequestException ? ((HttpRequestException) cause).body : null);
    initCause(cause);
  }

  public HttpRequestException(int statusCode, String statusText, String message, byte[] body) {
    super(statusCode, message);
    this.statusCode = statusCode;
    this.statusText = statusText == null ? "" : statusText;
    this.body = body;
  }

  /** The HTTP status of the reply, or 0 when no reply came. */
  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusText() {
    return statusText;
  }

  /** The body of the error reply, or null. */
  public byte[] getBody() {
    return body;
  }
}
