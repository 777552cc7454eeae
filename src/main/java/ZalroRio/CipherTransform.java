package ZalroRio;

/**
 * Where a CipherEngine reports its events (SymmetricCipher passes them to its listener).
 */
public interface CipherTransform {
  void fireMessage(int id, String message);

  void fireProgress(long total, int percent);
}
