package ZalroRio;

/**
 * Triple-DES (EDE) encryptor (JCA DESede). A 16-byte key is two-key 3DES (K1, K2, K1).
 */
class TripleKeyCipher extends JcaTransform {
  TripleKeyCipher(byte[] key, byte[] iv, int mode, int padding) throws CipherException {
    super("DESede", null, fullKey(key), iv, mode, padding, true);
  }

  static byte[] fullKey(byte[] key) {
    if (key.length != 16) {
      return key;
    }
    byte[] k = java.util.Arrays.copyOf(key, 24);
    System.arraycopy(key, 0, k, 16, 8);
    return k;
  }
}
