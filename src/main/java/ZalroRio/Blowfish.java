package ZalroRio;

/**
 * Blowfish (JCA).
 */
public class Blowfish extends SymmetricAlgorithm {
  public Blowfish() {
    this.legalKeySizes = sizes(32, 448, 8);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 128;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("Blowfish", null, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("Blowfish", null, key, iv, cipherMode, paddingMode, false);
  }
}
