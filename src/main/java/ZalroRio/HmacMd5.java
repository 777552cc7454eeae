package ZalroRio;

/**
 * HMAC-MD5 (JCA). Set the key with setKey.
 */
public class HmacMd5 extends Hmac {
  public HmacMd5() {
    super("HmacMD5", null);
    initialize();
  }
}
