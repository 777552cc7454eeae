package ZalroRio;

/**
 * SHA3-256 (JCA).
 */
public class Sha3_256Hash extends JcaDigest {
  public Sha3_256Hash() {
    super("SHA3-256");
  }
}
