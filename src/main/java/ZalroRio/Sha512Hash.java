package ZalroRio;

/**
 * SHA-512 (JCA).
 */
public class Sha512Hash extends JcaDigest {
  public Sha512Hash() {
    super("SHA-512");
  }
}
