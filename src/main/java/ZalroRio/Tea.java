package ZalroRio;

/**
 * TEA (32 cycles) on the own core XteaCipher. XteaCipherStream encrypts: it enciphers in
 * CBC/ECB and runs the inverse function as the keystream of OFB/CFB; the decryptor here
 * runs the inverse function in every mode, so both sides match.
 */
public class Tea extends SymmetricAlgorithm {
  public Tea() {
    this.legalKeySizes = sizes(128, 128, 0);
    this.legalBlockSizes = sizes(64, 64, 0);
    this.keySize = 128;
    this.blockSize = 64;
    this.feedbackSize = 64;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new XteaCipherStream(key, iv, cipherMode, paddingMode, 32);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new TeaDecryptor(key, iv, cipherMode, paddingMode, 32);
  }

  static class TeaDecryptor extends BlockCipherBase {
    private final int[] key = new int[4];
    private final int rounds;

    TeaDecryptor(byte[] secret, byte[] iv, int mode, int padding, int rounds) {
      super(iv, 8, 8, mode, padding);
      XteaCipher.toWords(secret, key);
      this.rounds = rounds;
      this.encrypting = false;
      this.keyInitialized = true;
    }

    @Override
    protected void advance() {
      XteaCipher.decipher(buffer, key, rounds);
    }
  }
}
