package ZalroRio;

/**
 * One direction of a cipher set up with its key and IV: transform returns the
 * encrypted or decrypted bytes of the given range.
 */
public interface CryptoTransform {
  byte[] transform(byte[] src, int offset, int length) throws Exception;
}
