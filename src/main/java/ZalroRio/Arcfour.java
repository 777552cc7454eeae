package ZalroRio;

/**
 * RC4 / ARCFOUR as a stream cipher (JCA): the same keystream as Rc4Cipher, XORed with the data. Mode, padding and IV do not apply.
 */
public class Arcfour extends JcaAlgorithm {
  public Arcfour() {
    super("ARCFOUR", null, 40, 2048, 8, 128, 8);
  }
}
