package ZalroRio;

/**
 * SHA-224 (JCA).
 */
public class Sha224Hash extends JcaDigest {
  public Sha224Hash() {
    super("SHA-224");
  }
}
