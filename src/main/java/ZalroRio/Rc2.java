package ZalroRio;

/**
 * RC2 (JCA); the effective key bits are the key size.
 */
public class Rc2 extends JcaAlgorithm {
  public Rc2() {
    super("RC2", null, 40, 1024, 8, 128, 64);
  }
}
