package ZalroRio;

import java.util.zip.Deflater;

/**
 * Options of a compressed output: the deflate level (0-9, or -1 for the default).
 */
public class CompressionOptions {
  private int level = Deflater.DEFAULT_COMPRESSION;

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }
}
