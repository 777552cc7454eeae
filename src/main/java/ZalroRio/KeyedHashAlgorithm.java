package ZalroRio;

/**
 * A hash that takes a key (a MAC).
 */
public abstract class KeyedHashAlgorithm extends BaseDigest {
  protected byte[] key = new byte[0];

  public byte[] getKey() {
    return key.clone();
  }

  /** Sets the key and starts a new hash with it. */
  public void setKey(byte[] key) {
    if (key == null) {
      throw new ArgumentNullException("key");
    }
    this.key = key.clone();
    initialize();
  }
}
