package ZalroRio;

/**
 * HMAC-SHA1 (JCA). Set the key with setKey.
 */
public class HmacSha1 extends Hmac {
  public HmacSha1() {
    super("HmacSHA1", null);
    initialize();
  }
}
