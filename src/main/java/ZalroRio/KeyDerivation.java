package ZalroRio;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 with HMAC-SHA1 (RFC 8018) over a byte password, on the JCA Mac (the JCA
 * SecretKeyFactory takes the password as chars).
 */
public class KeyDerivation {
  private final byte[] password;
  private final byte[] salt;
  private final int iterations;

  public KeyDerivation(byte[] password, byte[] salt, int iterations) {
    this.password = password.clone();
    this.salt = salt.clone();
    this.iterations = iterations;
  }

  public byte[] deriveBytes(int count) throws KeyDerivationException {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      // HMAC takes an empty key; SecretKeySpec does not, so an empty password is one zero byte (the same HMAC key).
      mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA1"));
      int hLen = mac.getMacLength();
      byte[] out = new byte[count];
      for (int block = 1, pos = 0; pos < count; block++, pos += hLen) {
        mac.update(salt);
        mac.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
        byte[] u = mac.doFinal();
        byte[] t = u.clone();
        for (int i = 1; i < iterations; i++) {
          u = mac.doFinal(u);
          for (int j = 0; j < t.length; j++) {
            t[j] ^= u[j];
          }
        }
        System.arraycopy(t, 0, out, pos, Math.min(hLen, count - pos));
      }
      return out;
    } catch (GeneralSecurityException e) {
      throw new KeyDerivationException("Key derivation failed: " + e.getMessage());
    }
  }
}
