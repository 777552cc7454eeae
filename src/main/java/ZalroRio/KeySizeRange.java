package ZalroRio;

/**
 * A range of legal sizes in bits: min to max in steps of skip (skip 0: min only).
 */
public class KeySizeRange {
  private final int min;
  private final int max;
  private final int skip;

  public KeySizeRange(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  public boolean contains(int bits) {
    if (bits < min || bits > max) {
      return false;
    }
    return skip == 0 ? bits == min : (bits - min) % skip == 0;
  }

  /** Whether any of the ranges holds the size. */
  public static boolean isLegal(KeySizeRange[] ranges, int bits) {
    if (ranges == null) {
      return false;
    }
    for (KeySizeRange r : ranges) {
      if (r.contains(bits)) {
        return true;
      }
    }
    return false;
  }
}
