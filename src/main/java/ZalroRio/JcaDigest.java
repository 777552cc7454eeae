package ZalroRio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * A hash done by a JCA MessageDigest (by the JDK, or by BouncyCastle for those it lacks).
 */
public class JcaDigest extends BaseDigest {
  private final MessageDigest md;

  protected JcaDigest(String algorithm, Provider provider) {
    try {
      md = provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
    } catch (NoSuchAlgorithmException e) {
      throw new AlgorithmException("Hash algorithm \"" + algorithm + "\" not available: " + e.getMessage());
    }
    bitLength = md.getDigestLength() * 8;
  }

  protected JcaDigest(String algorithm) {
    this(algorithm, null);
  }

  @Override
  protected void update(byte[] array, int offset, int length) {
    md.update(array, offset, length);
  }

  @Override
  protected byte[] digest() {
    return md.digest();
  }

  @Override
  public void initialize() {
    md.reset();
  }
}
