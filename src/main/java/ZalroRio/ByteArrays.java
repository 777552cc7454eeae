package ZalroRio;

import java.util.Arrays;

/**
 * Byte-array helpers.
 */
public final class ByteArrays {
  private ByteArrays() {
  }

  /** Whether both arrays hold the same bytes (two nulls are equal). */
  public static boolean areEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  /** A copy of count bytes of buffer from offset. */
  public static byte[] copyRange(byte[] buffer, int offset, int count) {
    return Arrays.copyOfRange(buffer, offset, offset + count);
  }
}
