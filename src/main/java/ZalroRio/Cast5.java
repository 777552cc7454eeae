package ZalroRio;

/**
 * CAST5 / CAST-128 (BouncyCastle; the JDK has none).
 */
public class Cast5 extends SymmetricAlgorithm {
  public Cast5() {
    this.legalKeySizes = sizes(40, 128, 8);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 128;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("CAST5", BcProvider.INSTANCE, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("CAST5", BcProvider.INSTANCE, key, iv, cipherMode, paddingMode, false);
  }
}
