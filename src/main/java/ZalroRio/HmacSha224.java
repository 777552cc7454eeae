package ZalroRio;

/**
 * HMAC-SHA224 (JCA). Set the key with setKey.
 */
public class HmacSha224 extends Hmac {
  public HmacSha224() {
    super("HmacSHA224", null);
    initialize();
  }
}
