package ZalroRio;

/**
 * CAST5 / CAST-128 (BouncyCastle; the JDK has none).
 */
public class Cast5 extends JcaAlgorithm {
  public Cast5() {
    super("CAST5", BcProvider.INSTANCE, 40, 128, 8, 128, 64);
  }
}
