package ZalroRio;

/**
 * DES. ScheduledBlockCipher encrypts (the own modes over the DES core); JCA decrypts.
 */
public class Des extends SymmetricAlgorithm {
  public Des() {
    this.legalKeySizes = sizes(64, 64, 0);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 64;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new ScheduledBlockCipher(key, iv, cipherMode, paddingMode);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("DES", null, key, iv, cipherMode, paddingMode, false);
  }
}
