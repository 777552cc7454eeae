package ZalroRio;

/**
 * XTEA (BouncyCastle; the JDK has none).
 */
public class XTea extends JcaAlgorithm {
  public XTea() {
    super("XTEA", BcProvider.INSTANCE, 128, 128, 0, 128, 64);
  }
}
