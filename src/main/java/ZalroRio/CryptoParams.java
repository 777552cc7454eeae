package ZalroRio;

/**
 * Sizes for a password-derived key: key size and salt size in bytes.
 */
public interface CryptoParams {
  int getKeySize();

  int getSaltSize();
}
