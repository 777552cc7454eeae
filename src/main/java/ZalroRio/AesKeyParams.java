package ZalroRio;

/**
 * The key and salt sizes of WinZip AES: AES-128, -192 or -256 with an 8, 12 or 16-byte salt.
 * The size is given in bits, or as the strength code of the ZIP AES extra field (1, 2, 3).
 */
public class AesKeyParams implements CryptoParams {
  private final int keyBits;

  public AesKeyParams(int keySize) {
    int bits = keySize >= 1 && keySize <= 3 ? 64 + 64 * keySize : keySize;
    if (bits != 128 && bits != 192 && bits != 256) {
      throw new CryptoException(199, "Invalid AES key size: " + keySize + ".");
    }
    this.keyBits = bits;
  }

  @Override
  public int getKeySize() {
    return keyBits / 8;
  }

  @Override
  public int getSaltSize() {
    return keyBits / 16;
  }
}
