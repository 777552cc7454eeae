package ZalroRio;

/**
 * The block-transform base: a block cipher run in a chaining mode with a padding, in one
 * direction. A subclass supplies advance(), which runs the cipher on buffer in place (the
 * forward cipher when encrypting or in the stream modes OFB/CFB, the inverse one when
 * decrypting in CBC/ECB). Modes and paddings are numbered as in .NET (MODE_*, PADDING_*).
 *
 * The four mode methods keep the names their subclass overrides use: encryptBlocks runs
 * ECB, decryptBlocks CBC, encryptCfb OFB and decryptCfb CFB (each in either direction).
 * transform(src, off, len) handles one whole message: it pads before encrypting or strips
 * the padding after decrypting, and then starts the chain anew from the IV.
 */
abstract class BlockCipherBase implements CryptoTransform {
  public static final int MODE_CBC = 1;
  public static final int MODE_ECB = 2;
  public static final int MODE_OFB = 3;
  public static final int MODE_CFB = 4;
  public static final int MODE_CTS = 5;
  public static final int PADDING_NONE = 1;
  public static final int PADDING_PKCS7 = 2;
  public static final int PADDING_ZEROS = 3;
  public static final int PADDING_ANSIX923 = 4;
  public static final int PADDING_ISO10126 = 5;

  /** The block advance() transforms. */
  protected byte[] buffer;
  /** The chaining value; starts as the IV. */
  protected byte[] feedback;
  /** Block size and feedback size in bytes. */
  protected int blockSize;
  protected int feedbackSize;
  protected int mode;
  protected int paddingMode;
  protected boolean encrypting = true;
  /** Descriptive flags of the transform. */
  protected boolean keyInitialized;
  protected boolean ivInitialized;
  protected boolean canTransformMultipleBlocks = true;
  protected boolean canReuseTransform = true;
  protected boolean authenticated;
  /** Input must be a whole number of blocks in every mode. */
  protected boolean blockAligned;
  /** transform also writes its result back over the input range when the sizes match. */
  protected boolean inPlace;
  private final byte[] iv;

  protected BlockCipherBase(byte[] iv, int blockSize, int feedbackSize, int mode, int paddingMode) {
    this.blockSize = blockSize;
    this.feedbackSize = feedbackSize;
    this.mode = mode;
    this.paddingMode = paddingMode;
    this.buffer = new byte[blockSize];
    this.iv = new byte[blockSize];
    if (iv != null) {
      System.arraycopy(iv, 0, this.iv, 0, Math.min(iv.length, blockSize));
    }
    this.feedback = this.iv.clone();
  }

  /** Runs the cipher on buffer in place. */
  protected abstract void advance() throws Exception;

  /** ECB. */
  protected void encryptBlocks(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
    while (length > 0) {
      System.arraycopy(src, offset, buffer, 0, blockSize);
      advance();
      System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
      offset += blockSize;
      dstOffset += blockSize;
      length -= blockSize;
    }
  }

  /** CBC. */
  protected void decryptBlocks(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
    while (length > 0) {
      System.arraycopy(src, offset, buffer, 0, blockSize);
      if (encrypting) {
        for (int x = 0; x < blockSize; x++) {
          buffer[x] ^= feedback[x];
        }
        advance();
        System.arraycopy(buffer, 0, feedback, 0, blockSize);
      } else {
        advance();
        for (int x = 0; x < blockSize; x++) {
          buffer[x] ^= feedback[x];
          feedback[x] = src[offset + x];
        }
      }
      System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
      offset += blockSize;
      dstOffset += blockSize;
      length -= blockSize;
    }
  }

  /** OFB: the keystream is the cipher run again and again on the feedback. */
  protected void encryptCfb(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
    System.arraycopy(feedback, 0, buffer, 0, blockSize);
    while (length > 0) {
      advance();
      for (int x = 0, j = Math.min(length, blockSize); x < j; x++, length--) {
        dst[dstOffset++] = (byte) (buffer[x] ^ src[offset++]);
      }
    }
    System.arraycopy(buffer, 0, feedback, 0, blockSize);
  }

  /** CFB: the keystream is the cipher run on the previous ciphertext block. */
  protected void decryptCfb(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
    System.arraycopy(feedback, 0, buffer, 0, blockSize);
    while (length > 0) {
      advance();
      for (int x = 0, j = Math.min(length, blockSize); x < j; x++, length--) {
        byte in = src[offset++];
        byte out = (byte) (buffer[x] ^ in);
        buffer[x] = encrypting ? out : in;
        dst[dstOffset++] = out;
      }
    }
    System.arraycopy(buffer, 0, feedback, 0, blockSize);
  }

  /** Runs the mode over the range (a whole number of blocks in CBC/ECB). */
  protected void processBlocks(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
    switch (mode) {
      case MODE_ECB:
        encryptBlocks(src, offset, length, dst, dstOffset);
        break;
      case MODE_CBC:
        decryptBlocks(src, offset, length, dst, dstOffset);
        break;
      case MODE_OFB:
        encryptCfb(src, offset, length, dst, dstOffset);
        break;
      case MODE_CFB:
        decryptCfb(src, offset, length, dst, dstOffset);
        break;
      default:
        throw new CipherException("Cipher mode " + mode + " is not supported by this transform.");
    }
  }

  @Override
  public byte[] transform(byte[] src, int offset, int length) throws Exception {
    if (offset + length > src.length) {
      throw new CipherException("Offset and length combination goes beyond bounds of array.");
    }
    boolean stream = mode == MODE_OFB || mode == MODE_CFB;
    if ((blockAligned || (!stream && !encrypting)) && length % blockSize != 0) {
      throw new CipherException("Length must be a multiple of the block size.");
    }
    byte[] dst;
    if (encrypting && !stream) {
      byte[] padded = pad(paddingMode, blockSize, src, offset, length);
      dst = new byte[padded.length];
      processBlocks(padded, 0, padded.length, dst, 0);
    } else {
      dst = new byte[length];
      processBlocks(src, offset, length, dst, 0);
      if (!stream) {
        dst = unpad(paddingMode, blockSize, dst);
      }
    }
    if (inPlace && dst.length == length) {
      System.arraycopy(dst, 0, src, offset, length);
    }
    System.arraycopy(iv, 0, feedback, 0, blockSize);
    return dst;
  }

  /** The range followed by its padding (PADDING_NONE: the range, which must be block-aligned). */
  static byte[] pad(int paddingMode, int blockSize, byte[] src, int offset, int length) {
    int rest = length % blockSize;
    int n = blockSize - rest;
    if (paddingMode == PADDING_NONE || (paddingMode == PADDING_ZEROS && rest == 0)) {
      if (rest != 0) {
        throw new CipherException("Length must be a multiple of the block size when no padding is used.");
      }
      n = 0;
    }
    byte[] out = new byte[length + n];
    System.arraycopy(src, offset, out, 0, length);
    if (paddingMode == PADDING_ISO10126 && n > 1) {
      System.arraycopy(RandomBytes.generate(n - 1), 0, out, length, n - 1);
    }
    if (paddingMode == PADDING_PKCS7) {
      java.util.Arrays.fill(out, length, out.length, (byte) n);
    } else if (paddingMode == PADDING_ANSIX923 || paddingMode == PADDING_ISO10126) {
      out[out.length - 1] = (byte) n;
    }
    return out;
  }

  /** The decrypted data without its padding. */
  static byte[] unpad(int paddingMode, int blockSize, byte[] data) {
    int n = 0;
    if (paddingMode == PADDING_ZEROS) {
      while (n < Math.min(blockSize, data.length) && data[data.length - 1 - n] == 0) {
        n++;
      }
    } else if (paddingMode != PADDING_NONE && data.length > 0) {
      n = data[data.length - 1] & 0xFF;
      boolean ok = n >= 1 && n <= blockSize && n <= data.length;
      for (int i = 2; ok && i <= n; i++) {
        byte b = data[data.length - i];
        ok = paddingMode == PADDING_PKCS7 ? b == n : paddingMode != PADDING_ANSIX923 || b == 0;
      }
      if (!ok) {
        throw new PaddingException("Invalid padding. This may be an indication that the key is incorrect.");
      }
    }
    return n == 0 ? data : java.util.Arrays.copyOf(data, data.length - n);
  }
}
