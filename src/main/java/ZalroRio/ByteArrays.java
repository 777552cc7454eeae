package ZalroRio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Static helpers on byte arrays.
 */
public class ByteArrays {
  /** A copy of {@code length} bytes of {@code data} from {@code offset}. */
  public static byte[] copyRange(byte[] data, int offset, int length) {
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  /** The array, or an empty one for null. */
  public static byte[] orEmpty(byte[] data) {
    return data != null ? data : new byte[0];
  }

  /** A copy of the array, or null for null. */
  public static byte[] copy(byte[] data) {
    return data == null ? null : data.clone();
  }

  /** The bytes of a string, one byte per character (ISO-8859-1). */
  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** {@code length} bytes from {@code offset} read as ASCII characters. */
  public static String toAsciiString(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.US_ASCII);
  }

  /** The UTF-8 bytes of a string. */
  public static byte[] toUtf8Bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** Whether both arrays hold the same bytes (two nulls are equal). */
  public static boolean areEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
