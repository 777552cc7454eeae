package ZalroRio;

/**
 * RIPEMD160 (BouncyCastle; the JDK has none).
 */
public class RipeMd160Hash extends JcaDigest {
  public RipeMd160Hash() {
    super("RIPEMD160", BcProvider.INSTANCE);
  }
}
