package ZalroRio;

/**
 * MD2 (JCA).
 */
public class Md2Hash extends JcaDigest {
  public Md2Hash() {
    super("MD2");
  }
}
