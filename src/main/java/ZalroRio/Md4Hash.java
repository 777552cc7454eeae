package ZalroRio;

/**
 * MD4 (BouncyCastle; the JDK has none).
 */
public class Md4Hash extends JcaDigest {
  public Md4Hash() {
    super("MD4", BcProvider.INSTANCE);
  }
}
