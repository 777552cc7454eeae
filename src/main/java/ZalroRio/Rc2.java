package ZalroRio;

/**
 * RC2 (JCA); the effective key bits are the key size.
 */
public class Rc2 extends SymmetricAlgorithm {
  public Rc2() {
    this.legalKeySizes = sizes(40, 1024, 8);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 128;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("RC2", null, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("RC2", null, key, iv, cipherMode, paddingMode, false);
  }
}
