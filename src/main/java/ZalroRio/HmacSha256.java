package ZalroRio;

/**
 * HMAC-SHA256 (JCA). Set the key with setKey.
 */
public class HmacSha256 extends Hmac {
  public HmacSha256() {
    super("HmacSHA256", null);
    initialize();
  }
}
