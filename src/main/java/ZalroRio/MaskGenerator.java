package ZalroRio;

/**
 * A mask generation function (PKCS #1): a mask of the given length from a seed.
 */
public abstract class MaskGenerator {
  public abstract byte[] generateMask(byte[] seed, int maskLength) throws CryptoException;
}
