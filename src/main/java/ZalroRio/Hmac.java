package ZalroRio;

import java.security.GeneralSecurityException;
import java.security.Provider;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC over a JCA Mac. new Hmac(key) is HMAC-SHA1, the MAC of WinZip AES entries.
 */
public class Hmac extends KeyedHashAlgorithm {
  private final Mac mac;

  protected Hmac(String algorithm, Provider provider) {
    try {
      mac = provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
    } catch (GeneralSecurityException e) {
      throw new AlgorithmException("Keyed hash algorithm \"" + algorithm + "\" not available: " + e.getMessage());
    }
    bitLength = mac.getMacLength() * 8;
  }

  public Hmac(byte[] key) {
    this("HmacSHA1", null);
    setKey(key);
  }

  @Override
  protected void update(byte[] array, int offset, int length) {
    mac.update(array, offset, length);
  }

  @Override
  protected byte[] digest() {
    return mac.doFinal();
  }

  @Override
  public void initialize() {
    try {
      // HMAC accepts a key of any length, the empty one too (RFC 2104); SecretKeySpec does not.
      mac.init(key.length == 0 ? new EmptyKey(mac.getAlgorithm()) : new SecretKeySpec(key, mac.getAlgorithm()));
    } catch (GeneralSecurityException e) {
      throw new DigestException("Invalid HMAC key: " + e.getMessage());
    }
  }

  private static final class EmptyKey implements javax.crypto.SecretKey {
    private final String algorithm;

    EmptyKey(String algorithm) {
      this.algorithm = algorithm;
    }

    public String getAlgorithm() {
      return algorithm;
    }

    public String getFormat() {
      return "RAW";
    }

    public byte[] getEncoded() {
      return new byte[0];
    }
  }
}
