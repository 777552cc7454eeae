package ZalroRio;

/**
 * Triple-DES (EDE) decryptor (JCA DESede), in the mode given (CBC by default).
 */
class CbcDecryptor extends JcaTransform {
  CbcDecryptor(byte[] key, byte[] iv, int mode, int padding) throws CipherException {
    super("DESede", null, TripleKeyCipher.fullKey(key), iv, mode, padding, false);
  }
}
