package ZalroRio;

import java.security.Provider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The BouncyCastle JCA provider, for the algorithms the JDK lacks (MD4, RIPEMD-160,
 * CAST5, Twofish, IDEA, XTEA). Used by instance; it is not registered globally.
 */
final class BcProvider {
  static final Provider INSTANCE = new BouncyCastleProvider();

  private BcProvider() {
  }
}
