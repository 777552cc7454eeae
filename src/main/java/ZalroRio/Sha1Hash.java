package ZalroRio;

/**
 * SHA-1 (JCA).
 */
public class Sha1Hash extends JcaDigest {
  public Sha1Hash() {
    super("SHA-1");
  }
}
