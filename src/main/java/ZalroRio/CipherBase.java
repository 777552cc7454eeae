package ZalroRio;

/**
 * Base of the own cipher cores. A keystream core (Rc4Cipher) overrides crypt, which
 * fills the buffer with its next bytes, so it serves as a RandomAlgorithm. XteaCipher
 * has only static block functions and no keystream.
 */
public class CipherBase extends RandomAlgorithm {
  public void crypt(byte[] buf) {
    throw new CipherException(getClass().getSimpleName() + " has no keystream.");
  }

  @Override
  public void nextBytes(byte[] buf) {
    crypt(buf);
  }
}
