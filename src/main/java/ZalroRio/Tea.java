package ZalroRio;

/**
 * TEA (32 cycles) on the own core XteaCipher, in the modes and paddings of BlockCipherBase.
 * (XteaCipherStream, on the same core, works in place on block-aligned data without padding.)
 */
public class Tea extends SymmetricAlgorithm {
  public Tea() {
    super(128, 128, 0, 128, 64);
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new TeaTransform(key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new TeaTransform(key, iv, cipherMode, paddingMode, false);
  }

  /** A 64-bit block transform keyed by the 128-bit key as four big-endian words (XXTea's runs its own core). */
  static class TeaTransform extends BlockCipherBase {
    final int[] key = new int[4];

    TeaTransform(byte[] secret, byte[] iv, int mode, int padding, boolean encrypting) {
      super(iv, 8, 8, mode, padding);
      XteaCipher.toWords(secret, key);
      this.encrypting = encrypting;
      this.keyInitialized = true;
    }

    @Override
    protected void advance() {
      if (encrypting || mode == MODE_OFB || mode == MODE_CFB) {
        XteaCipher.encipher(buffer, key, 32);
      } else {
        XteaCipher.decipher(buffer, key, 32);
      }
    }
  }
}
