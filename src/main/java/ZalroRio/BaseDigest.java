package ZalroRio;

/**
 * The hash base, in the block/final-block shape: update(in, off, len, out, outOff)
 * hashes a block (copying it to out when out is another range), doFinal hashes the
 * last block and leaves the hash in output, then the hash starts anew.
 * Subclasses supply update(in, off, len), digest() and initialize().
 */
public abstract class BaseDigest {
  /** The hash size in bits. */
  protected int bitLength;
  /** The last computed hash. */
  protected byte[] output;

  protected abstract void update(byte[] array, int offset, int length);

  /** Completes the hash of the data given so far and returns it. */
  protected abstract byte[] digest();

  /** Starts a new hash. */
  public abstract void initialize();

  public void reset() {
    initialize();
  }

  public int getHashSize() {
    return bitLength;
  }

  /** Hashes a block of input; copies it to out at outOffset unless out is null or the same range. */
  public int update(byte[] in, int offset, int length, byte[] out, int outOffset) {
    if (in == null) {
      throw new NullDataException("inputBuffer");
    }
    update(in, offset, length);
    if (out != null && (out != in || outOffset != offset)) {
      System.arraycopy(in, offset, out, outOffset, length);
    }
    return length;
  }

  /** Hashes the last block of input and completes the hash; returns a copy of the block. */
  public byte[] doFinal(byte[] in, int offset, int length) {
    if (in == null) {
      throw new NullDataException("inputBuffer");
    }
    update(in, offset, length);
    byte[] hash = digest();
    initialize();
    output = hash;
    byte[] copy = new byte[length];
    System.arraycopy(in, offset, copy, 0, length);
    return copy;
  }

  /** The hash completed by the last doFinal. */
  public byte[] getHash() {
    return output == null ? null : output.clone();
  }

  /** The hash algorithm of the given name, from the current crypto provider. */
  public static BaseDigest createDigest(String name) {
    return CryptoProviders.getProvider().createHash(name);
  }
}
