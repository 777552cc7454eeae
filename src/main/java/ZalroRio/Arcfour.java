package ZalroRio;

/**
 * RC4 / ARCFOUR as a stream cipher (JCA): the same keystream as Rc4Cipher, XORed with the data. Mode, padding and IV do not apply.
 */
public class Arcfour extends SymmetricAlgorithm {
  public Arcfour() {
    this.legalKeySizes = sizes(40, 2048, 8);
    this.legalBlockSizes = sizes(8, 8, 0);
    this.keySize = 128;
    this.blockSize = 8;
    this.feedbackSize = 8;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("ARCFOUR", null, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform("ARCFOUR", null, key, iv, cipherMode, paddingMode, false);
  }
}
