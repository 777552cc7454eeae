package ZalroRio;

import java.util.Arrays;

/**
 * Byte-array helpers.
 */
class ByteArrays {
  /** The array, or an empty one for null. */
  static byte[] orEmpty(byte[] bytes) {
    return bytes != null ? bytes : new byte[0];
  }

  /** A copy of length bytes from offset (a length, not an end index). */
  static byte[] copyRange(byte[] bytes, int offset, int length) {
    return Arrays.copyOfRange(bytes, offset, offset + length);
  }
}
