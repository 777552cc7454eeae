package ZalroRio;

/**
 * Receives the events of a SymmetricCipher.
 */
public interface CryptoListener {
  /** A message from the cipher. */
  void onMessage(int id, String message);

  /** Progress of a stream operation: the bytes processed so far and the percentage done (-1 when the size is unknown). */
  void onProgress(long total, int percent);
}
