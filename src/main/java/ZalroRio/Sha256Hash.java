package ZalroRio;

/**
 * SHA-256 (JCA).
 */
public class Sha256Hash extends JcaDigest {
  public Sha256Hash() {
    super("SHA-256");
  }
}
