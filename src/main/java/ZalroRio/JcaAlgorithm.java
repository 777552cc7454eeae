package ZalroRio;

import java.security.Provider;

/**
 * A symmetric algorithm done by the JCA cipher of the given name (provider null: the JDK's),
 * in both directions. A subclass that encrypts with its own transform overrides createEncryptor.
 */
public abstract class JcaAlgorithm extends SymmetricAlgorithm {
  private final String algorithm;
  private final Provider provider;

  protected JcaAlgorithm(String algorithm, Provider provider, int minKey, int maxKey, int skipKey, int keySize,
      int blockSize) {
    super(minKey, maxKey, skipKey, keySize, blockSize);
    this.algorithm = algorithm;
    this.provider = provider;
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform(algorithm, provider, key, iv, cipherMode, paddingMode, true);
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
    return new JcaTransform(algorithm, provider, key, iv, cipherMode, paddingMode, false);
  }
}
