package ZalroRio;

/**
 * HMAC-SHA384 (JCA). Set the key with setKey.
 */
public class HmacSha384 extends Hmac {
  public HmacSha384() {
    super("HmacSHA384", null);
    initialize();
  }
}
