package ZalroRio;

/**
 * Twofish. FastCipherEngine encrypts (the own modes over BouncyCastle's Twofish core);
 * BouncyCastle's JCA cipher decrypts (the JDK has no Twofish).
 */
public class Twofish extends SymmetricAlgorithm {
  public Twofish() {
    this.legalKeySizes = sizes(128, 256, 64);
    this.legalBlockSizes = sizes(128, 128, 0);
    this.keySize = 256;
    this.blockSize = 128;
    this.feedbackSize = 128;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new FastCipherEngine(key, iv, cipherMode, paddingMode);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("Twofish", BcProvider.INSTANCE, key, iv, cipherMode, paddingMode, false);
  }
}
