package ZalroRio;

/**
 * A source of pseudo-random bytes.
 */
public abstract class RandomAlgorithm {
  /** Fills buf with the next random bytes. */
  public abstract void nextBytes(byte[] buf);
}
