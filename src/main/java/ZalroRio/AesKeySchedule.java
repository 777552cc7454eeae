package ZalroRio;

/**
 * The start of the AES key schedule: the Nk words of the cipher key (big-endian), which are
 * the first Nk words of the expanded key (FIPS 197, 5.2). The rest of the expansion and the
 * rounds are left to JCA's AES, which Gcm sets up from these words. Returns the number of
 * rounds, Nk + 6.
 */
final class AesKeySchedule {
  private AesKeySchedule() {
  }

  static int expand(byte[] key, int[] roundKeys, int[] unused) throws CipherException {
    if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
      throw new CipherException("Invalid AES key size: " + (key == null ? 0 : key.length * 8) + " bits.");
    }
    int nk = key.length / 4;
    for (int i = 0; i < nk; i++) {
      roundKeys[i] = ((key[4 * i] & 0xFF) << 24) | ((key[4 * i + 1] & 0xFF) << 16)
          | ((key[4 * i + 2] & 0xFF) << 8) | (key[4 * i + 3] & 0xFF);
    }
    return nk + 6;
  }
}
