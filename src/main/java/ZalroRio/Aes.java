package ZalroRio;

/**
 * AES (JCA).
 */
public class Aes extends SymmetricAlgorithm {
  public Aes() {
    this.legalKeySizes = sizes(128, 256, 64);
    this.legalBlockSizes = sizes(128, 128, 0);
    this.keySize = 256;
    this.blockSize = 128;
    this.feedbackSize = 128;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("AES", null, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("AES", null, key, iv, cipherMode, paddingMode, false);
  }
}
