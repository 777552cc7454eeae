package ZalroRio;

/**
 * SHA3-224 (JCA).
 */
public class Sha3_224Hash extends JcaDigest {
  public Sha3_224Hash() {
    super("SHA3-224");
  }
}
