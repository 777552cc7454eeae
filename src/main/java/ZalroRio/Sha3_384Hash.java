package ZalroRio;

/**
 * SHA3-384 (JCA).
 */
public class Sha3_384Hash extends JcaDigest {
  public Sha3_384Hash() {
    super("SHA3-384");
  }
}
