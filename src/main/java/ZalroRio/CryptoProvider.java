package ZalroRio;

/**
 * Creates algorithm objects by name.
 */
public abstract class CryptoProvider {
  public abstract String getProviderName();

  public abstract BaseDigest createHash(String name) throws AlgorithmException;

  public abstract KeyedHashAlgorithm createKeyedHash(String name) throws AlgorithmException;

  public abstract RandomAlgorithm createRandom(String name) throws AlgorithmException;

  public abstract SymmetricAlgorithm createSymmetric(String name) throws AlgorithmException;
}
