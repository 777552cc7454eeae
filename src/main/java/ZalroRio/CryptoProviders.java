package ZalroRio;

/**
 * The crypto provider in use (the "CryptoProvider" setting of ProviderBase): DefaultCryptoProvider
 * unless another CryptoProvider class is set by name.
 */
public final class CryptoProviders {
  private static final CryptoProvider DEFAULT = new DefaultCryptoProvider();
  private static volatile CryptoProvider provider = DEFAULT;
  private static volatile boolean fipsMode = false;

  private CryptoProviders() {
  }

  public static CryptoProvider getProvider() {
    return provider;
  }

  /**
   * Selects the provider: an empty value or the default provider's name selects the default,
   * anything else names a CryptoProvider class with a public no-argument constructor.
   */
  public static void setProvider(String name) {
    if (name == null || name.trim().length() == 0 || name.equals(DEFAULT.getProviderName())) {
      provider = DEFAULT;
      return;
    }
    try {
      Object p = Class.forName(name.trim()).getDeclaredConstructor().newInstance();
      if (!(p instanceof CryptoProvider)) {
        throw new AlgorithmException("\"" + name + "\" is not a crypto provider.");
      }
      provider = (CryptoProvider) p;
    } catch (ReflectiveOperationException e) {
      throw new AlgorithmException("Could not load crypto provider \"" + name + "\": " + ErrorCodeException.messageOf(e));
    }
  }

  public static void setFipsMode(boolean value) {
    fipsMode = value;
  }

  public static boolean isFipsMode() {
    return fipsMode;
  }
}
