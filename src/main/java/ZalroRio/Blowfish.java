package ZalroRio;

/**
 * Blowfish (JCA).
 */
public class Blowfish extends JcaAlgorithm {
  public Blowfish() {
    super("Blowfish", null, 32, 448, 8, 128, 64);
  }
}
