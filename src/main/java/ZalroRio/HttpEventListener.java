package ZalroRio;

/**
 * The events HttpEngine reports while it sends a request and reads the reply.
 * HttpConnector.EventForwarder implements them all and keeps status, headers and cookies.
 */
public interface HttpEventListener {
  /** The reply's status (also after an error status). */
  void onStatus(int statusCode, String statusText);

  /** The raw status line as received, with its code and text. */
  void onProtocol(String line, int statusCode, String statusText);

  /** The connection was closed (opStatus 0 on a normal close). */
  void onClosed(int opStatus, String opText);

  /** The stage reached: 0 connecting, 1 request sent, 2 headers received, 3 body received. */
  void onProgress(int operation);

  /** The reply carried a status of 400 or more. */
  void onErrorStatus(int statusCode, String statusText);

  /** One reply header. */
  void onHeader(String key, String value);

  /** Asked before a request is sent again (after a redirect or a lost connection). */
  void onRetryDecision(String method, boolean[] retry);

  /** One Set-Cookie of the reply. */
  void onCookie(String name, String value, String expires, String domain, String path, boolean secure);

  /** The HTTP version of the reply, with its status. */
  void onVersion(String version, int statusCode, String statusText);

  /** The number of body bytes received so far. */
  void onTransfer(int bytesTransferred);

  /** A chunk of the body: operation 1 = received, chunkNumber, number of chunks, the bytes. */
  void onData(int operation, long chunkNumber, int numChunks, byte[] data);

  /** A message from the engine (for the log). */
  void onMessage(String message);

  /**
   * The server's certificate (DER bytes) for acceptance. accept[0] comes in as the JDK's own
   * verdict; the listener sets it to accept or refuse the certificate.
   */
  void onFile(byte[] data, String name, String mimeType, String httpCode, boolean[] accept);
}
