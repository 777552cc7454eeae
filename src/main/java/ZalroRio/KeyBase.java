package ZalroRio;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;

/**
 * A DSA key: prime p, subprime q, base g, public value y, private value x, and the
 * password it is protected with.
 */
public abstract class KeyBase {
  protected BigInteger prime;
  protected BigInteger subprime;
  protected BigInteger base;
  protected BigInteger publicValue;
  protected BigInteger privateValue;
  protected String password = "";

  /** Sets the password the key is protected with. */
  protected void applyPassword(String password) {
    this.password = password == null ? "" : password;
  }

  /** The key as a JCA DSA private key. */
  public PrivateKey toPrivateKey() {
    try {
      return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(privateValue, prime, subprime, base));
    } catch (GeneralSecurityException e) {
      throw new CryptoException(280, "Invalid DSA key: " + e.getMessage());
    }
  }

  public BigInteger getPublicValue() {
    return publicValue;
  }
}
