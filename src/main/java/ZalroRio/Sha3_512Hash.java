package ZalroRio;

/**
 * SHA3-512 (JCA).
 */
public class Sha3_512Hash extends JcaDigest {
  public Sha3_512Hash() {
    super("SHA3-512");
  }
}
