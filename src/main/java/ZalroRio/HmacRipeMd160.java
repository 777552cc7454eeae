package ZalroRio;

/**
 * HMAC-RIPEMD160 (BouncyCastle; the JDK has none). Set the key with setKey.
 */
public class HmacRipeMd160 extends Hmac {
  public HmacRipeMd160() {
    super("HMACRIPEMD160", BcProvider.INSTANCE);
    initialize();
  }
}
