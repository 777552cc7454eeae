package ZalroRio;

/**
 * IDEA. KeyedBlockCipher encrypts (the own modes over BouncyCastle's IDEA core);
 * BouncyCastle's JCA cipher decrypts (the JDK has no IDEA).
 */
public class Idea extends SymmetricAlgorithm {
  public Idea() {
    this.legalKeySizes = sizes(128, 128, 0);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 128;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new KeyedBlockCipher(key, iv, cipherMode, paddingMode);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("IDEA", BcProvider.INSTANCE, key, iv, cipherMode, paddingMode, false);
  }
}
