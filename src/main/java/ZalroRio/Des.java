package ZalroRio;

/**
 * DES. ScheduledBlockCipher encrypts (the own modes over the DES core); JCA decrypts.
 */
public class Des extends JcaAlgorithm {
  public Des() {
    super("DES", null, 64, 64, 0, 64, 64);
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new ScheduledBlockCipher(key, iv, cipherMode, paddingMode);
  }
}
