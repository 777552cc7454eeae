package ZalroRio;

/**
 * Twofish. FastCipherEngine encrypts (the own modes over BouncyCastle's Twofish core);
 * BouncyCastle's JCA cipher decrypts (the JDK has no Twofish).
 */
public class Twofish extends JcaAlgorithm {
  public Twofish() {
    super("Twofish", BcProvider.INSTANCE, 128, 256, 64, 256, 128);
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new FastCipherEngine(key, iv, cipherMode, paddingMode);
  }
}
