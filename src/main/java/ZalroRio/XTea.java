package ZalroRio;

/**
 * XTEA (BouncyCastle; the JDK has none).
 */
public class XTea extends SymmetricAlgorithm {
  public XTea() {
    this.legalKeySizes = sizes(128, 128, 0);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 128;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("XTEA", BcProvider.INSTANCE, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("XTEA", BcProvider.INSTANCE, key, iv, cipherMode, paddingMode, false);
  }
}
