package ZalroRio;

/**
 * A symmetric algorithm: its legal key, block and tag sizes (bits), the key, IV or nonce,
 * cipher mode and padding (.NET numbering, see BlockCipherBase), and the transforms it
 * creates. A block cipher overrides createEncryptor/createDecryptor(key, iv); an
 * authenticated one the forms with a nonce, additional data and a tag.
 */
public abstract class SymmetricAlgorithm {
  protected KeySizeRange[] legalBlockSizes = new KeySizeRange[0];
  protected KeySizeRange[] legalKeySizes = new KeySizeRange[0];
  protected KeySizeRange[] legalTagSizes = new KeySizeRange[0];
  protected int keySize;
  protected int blockSize;
  protected int feedbackSize;
  protected int tagSize;
  protected byte[] key;
  protected byte[] iv;
  protected byte[] nonce;
  protected int cipherMode = BlockCipherBase.MODE_CBC;
  protected int paddingMode = BlockCipherBase.PADDING_PKCS7;

  protected SymmetricAlgorithm() {
  }

  /**
   * A cipher with the legal key sizes minKey..maxKey in steps of skipKey bits, the key size
   * it starts with, and one block size (bits) that is also its feedback size.
   */
  protected SymmetricAlgorithm(int minKey, int maxKey, int skipKey, int keySize, int blockSize) {
    this.legalKeySizes = sizes(minKey, maxKey, skipKey);
    this.legalBlockSizes = sizes(blockSize, blockSize, 0);
    this.keySize = keySize;
    this.blockSize = blockSize;
    this.feedbackSize = blockSize;
  }

  public byte[] getKey() throws CipherException {
    if (key == null) {
      initKey();
    }
    return key.clone();
  }

  /** Sets the key; its size must be one of the legal key sizes. */
  public void setKey(byte[] key) throws CipherException {
    if (key == null) {
      throw new ArgumentNullException("key");
    }
    if (!KeySizeRange.isLegal(legalKeySizes, key.length * 8)) {
      throw new CipherException("Invalid key size: " + key.length * 8 + " bits.");
    }
    this.key = key.clone();
    this.keySize = key.length * 8;
  }

  /** Sets a random key of the current key size. */
  public void initKey() throws CipherException {
    setKey(RandomBytes.generate(keySize / 8));
  }

  public byte[] getIv() {
    if (iv == null) {
      iv = RandomBytes.generate(blockSize / 8);
    }
    return iv.clone();
  }

  public void setIv(byte[] iv) {
    this.iv = iv == null ? null : iv.clone();
  }

  public byte[] getNonce() throws CipherException {
    if (nonce == null) {
      initNonce();
    }
    return nonce.clone();
  }

  public void setNonce(byte[] nonce) {
    this.nonce = nonce == null ? null : nonce.clone();
  }

  /** Sets a random nonce of the block size. */
  public void initNonce() throws CipherException {
    setNonce(RandomBytes.generate(blockSize / 8));
  }

  public int getTagSize() {
    return tagSize;
  }

  /** Sets the tag size in bits; it must be one of the legal tag sizes. */
  public void setTagSize(int bits) throws CipherException {
    if (!KeySizeRange.isLegal(legalTagSizes, bits)) {
      throw new CipherException("Invalid tag size: " + bits + " bits.");
    }
    this.tagSize = bits;
  }

  public int getCipherMode() {
    return cipherMode;
  }

  public void setCipherMode(int cipherMode) {
    this.cipherMode = cipherMode;
  }

  public int getPaddingMode() {
    return paddingMode;
  }

  public void setPaddingMode(int paddingMode) {
    this.paddingMode = paddingMode;
  }

  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    throw new CipherException(getClass().getSimpleName() + " is an authenticated cipher: give a nonce and additional data.");
  }

  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    throw new CipherException(getClass().getSimpleName() + " is an authenticated cipher: give a nonce, additional data and the tag.");
  }

  public CryptoTransform createEncryptor(byte[] key, byte[] nonce, byte[] additionalData) throws CipherException {
    throw new CipherException(getClass().getSimpleName() + " is not an authenticated cipher.");
  }

  public CryptoTransform createDecryptor(byte[] key, byte[] nonce, byte[] additionalData, byte[] tag) throws CipherException {
    throw new CipherException(getClass().getSimpleName() + " is not an authenticated cipher.");
  }

  /** Sets odd parity in the 8 DES key bytes at offset (the low bit of each byte is its parity bit). */
  protected static void adjustKeyBlock(byte[] key, int offset) {
    for (int i = offset; i < offset + 8; i++) {
      int b = key[i] & 0xFE;
      key[i] = (byte) (b | ((Integer.bitCount(b) & 1) == 0 ? 1 : 0));
    }
  }

  /** The legal sizes as one range each. */
  protected static KeySizeRange[] sizes(int min, int max, int skip) {
    return new KeySizeRange[] { new KeySizeRange(min, max, skip) };
  }
}
