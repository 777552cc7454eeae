package ZalroRio;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in the counter mode of WinZip AES: the counter is a 16-byte little-endian number
 * starting at 1 (JCA's CTR counts big-endian). Blocks are enciphered by JCA AES/ECB.
 * process XORs the keystream into the data in place, continuing where the last call ended.
 */
public class AesCtrCipher {
  private final Cipher aes;
  private final byte[] counter = new byte[16];
  private final byte[] keystream = new byte[16];
  private int used = 16;

  public AesCtrCipher(byte[] key) {
    try {
      aes = Cipher.getInstance("AES/ECB/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (GeneralSecurityException e) {
      throw new CipherException("Could not set up AES: " + e.getMessage());
    }
  }

  public int getBlockSize() {
    return 16;
  }

  public void process(byte[] data, int offset, int length) {
    try {
      for (int i = offset; i < offset + length; i++) {
        if (used == 16) {
          for (int j = 0; j < 16 && ++counter[j] == 0; j++) {
            // carry into the next byte
          }
          aes.doFinal(counter, 0, 16, keystream, 0);
          used = 0;
        }
        data[i] ^= keystream[used++];
      }
    } catch (GeneralSecurityException e) {
      throw new CipherException("AES failed: " + e.getMessage());
    }
  }
}
