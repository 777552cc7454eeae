package ZalroRio;

/**
 * The RC4 keystream generator as a random source: Rc4Cipher keyed with 32 bytes from
 * SecureRandom when created (initKey re-keys it, e.g. for a reproducible stream).
 */
public class Rc4Random extends Rc4Cipher {
  public Rc4Random() {
    initKey(RandomBytes.generate(32));
  }
}
