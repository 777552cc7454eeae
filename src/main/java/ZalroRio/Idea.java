package ZalroRio;

/**
 * IDEA. KeyedBlockCipher encrypts (the own modes over BouncyCastle's IDEA core);
 * BouncyCastle's JCA cipher decrypts (the JDK has no IDEA).
 */
public class Idea extends JcaAlgorithm {
  public Idea() {
    super("IDEA", BcProvider.INSTANCE, 128, 128, 0, 128, 64);
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new KeyedBlockCipher(key, iv, cipherMode, paddingMode);
  }
}
