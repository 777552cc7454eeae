package ZalroRio;

import java.security.SecureRandom;

/**
 * The platform's cryptographic random generator (JCA SecureRandom).
 */
public class RngRandom extends RandomAlgorithm {
  private final SecureRandom random = new SecureRandom();

  @Override
  public void nextBytes(byte[] buf) {
    random.nextBytes(buf);
  }
}
