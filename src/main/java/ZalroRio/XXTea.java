package ZalroRio;

/**
 * XXTEA (Corrected Block TEA, Wheeler and Needham 1998) on 64-bit blocks in the own modes.
 * Neither the JDK nor BouncyCastle has it. Words are read big-endian.
 */
public class XXTea extends SymmetricAlgorithm {
  private static final int DELTA = 0x9E3779B9;

  public XXTea() {
    super(128, 128, 0, 128, 64);
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new Transform(key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new Transform(key, iv, cipherMode, paddingMode, false);
  }

  /** Enciphers (or, with decrypt, deciphers) the words v in place with the 4-word key k. */
  static void btea(int[] v, int[] k, boolean decrypt) {
    int n = v.length;
    int rounds = 6 + 52 / n;
    int sum = decrypt ? rounds * DELTA : 0;
    int y, z;
    if (!decrypt) {
      z = v[n - 1];
      while (rounds-- > 0) {
        sum += DELTA;
        int e = (sum >>> 2) & 3;
        for (int p = 0; p < n; p++) {
          y = v[(p + 1) % n];
          z = v[p] += mx(sum, y, z, p, e, k);
        }
      }
    } else {
      y = v[0];
      while (rounds-- > 0) {
        int e = (sum >>> 2) & 3;
        for (int p = n - 1; p >= 0; p--) {
          z = v[(p + n - 1) % n];
          y = v[p] -= mx(sum, y, z, p, e, k);
        }
        sum -= DELTA;
      }
    }
  }

  private static int mx(int sum, int y, int z, int p, int e, int[] k) {
    return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
  }

  static class Transform extends Tea.TeaTransform {
    private final int[] words = new int[2];

    Transform(byte[] secret, byte[] iv, int mode, int padding, boolean encrypting) {
      super(secret, iv, mode, padding, encrypting);
    }

    @Override
    protected void advance() {
      for (int i = 0; i < 2; i++) {
        words[i] = ((buffer[4 * i] & 0xFF) << 24) | ((buffer[4 * i + 1] & 0xFF) << 16)
            | ((buffer[4 * i + 2] & 0xFF) << 8) | (buffer[4 * i + 3] & 0xFF);
      }
      btea(words, key, !encrypting && (mode == MODE_CBC || mode == MODE_ECB));
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 4; j++) {
          buffer[4 * i + j] = (byte) (words[i] >>> (24 - 8 * j));
        }
      }
    }
  }
}
