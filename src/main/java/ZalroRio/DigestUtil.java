package ZalroRio;

/**
 * Helpers over BaseDigest.
 */
public final class DigestUtil {
  private DigestUtil() {
  }

  /** The hash completed by the digest's last doFinal. */
  public static byte[] digestOf(BaseDigest digest) {
    return digest.getHash();
  }

  /** Completes the hash of the data given so far and returns it. */
  public static byte[] doFinal(BaseDigest digest) {
    digest.doFinal(new byte[0], 0, 0);
    return digest.getHash();
  }

  /** The hash size in bytes. */
  public static int getDigestSize(BaseDigest digest) {
    return digest.getHashSize() / 8;
  }
}
