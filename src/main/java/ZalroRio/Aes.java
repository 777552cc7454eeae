package ZalroRio;

/**
 * AES (JCA).
 */
public class Aes extends JcaAlgorithm {
  public Aes() {
    super("AES", null, 128, 256, 64, 256, 128);
  }
}
