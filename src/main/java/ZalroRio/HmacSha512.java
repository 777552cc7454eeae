package ZalroRio;

/**
 * HMAC-SHA512 (JCA). Set the key with setKey.
 */
public class HmacSha512 extends Hmac {
  public HmacSha512() {
    super("HmacSHA512", null);
    initialize();
  }
}
