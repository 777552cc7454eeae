package ZalroRio;

/**
 * Options of an InflatingReader: raw deflate (the default) or zlib framing.
 */
public class InflateOptions {
  private boolean rawMode = true;

  public boolean isRawMode() {
    return rawMode;
  }

  public void setRawMode(boolean rawMode) {
    this.rawMode = rawMode;
  }
}
