package ZalroRio;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Galois/Counter Mode (NIST SP 800-38D) as steps over a GcmState: start, setIv, addAad, crypt
 * (any number of times), finish (the tag). The AES blocks are done by JCA AES/ECB; GHASH is
 * done here, so that a decryptor can compute the tag over the ciphertext it has decrypted
 * and compare it itself.
 */
final class Gcm {
  private Gcm() {
  }

  /** Sets up AES from the key words in roundKeys and the hash key H; clears the hash. */
  static void start(GcmState s) throws CipherException {
    int nk = s.rounds - 6;
    byte[] key = new byte[nk * 4];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) (s.roundKeys[i / 4] >>> (24 - 8 * (i % 4)));
    }
    try {
      s.aes = Cipher.getInstance("AES/ECB/NoPadding");
      s.aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (GeneralSecurityException e) {
      throw new CipherException("Could not set up AES: " + e.getMessage());
    }
    byte[] h = encrypt(s, new byte[16]);
    s.h0 = readLong(h, 0);
    s.h1 = readLong(h, 8);
    s.x0 = 0;
    s.x1 = 0;
    s.pendingLength = 0;
    s.aadLength = 0;
    s.dataLength = 0;
    s.used = 16;
    s.stage = 1;
  }

  /** Sets the IV: J0 = IV || 0^31 || 1 for a 96-bit IV, else GHASH of the padded IV and its length. */
  static void setIv(GcmState s, byte[] iv) throws CipherException {
    if (iv == null || iv.length == 0) {
      throw new CipherException("The nonce must not be empty.");
    }
    if (iv.length == 12) {
      System.arraycopy(iv, 0, s.j0, 0, 12);
      s.j0[12] = 0;
      s.j0[13] = 0;
      s.j0[14] = 0;
      s.j0[15] = 1;
    } else {
      hash(s, iv, 0, iv.length);
      flush(s);
      byte[] lengths = new byte[16];
      writeLong(lengths, 8, (long) iv.length * 8);
      hash(s, lengths, 0, 16);
      writeLong(s.j0, 0, s.x0);
      writeLong(s.j0, 8, s.x1);
      s.x0 = 0;
      s.x1 = 0;
    }
    System.arraycopy(s.j0, 0, s.counter, 0, 16);
  }

  /** Hashes the additional authenticated data. */
  static void addAad(GcmState s, byte[] aad) {
    if (aad != null) {
      hash(s, aad, 0, aad.length);
      s.aadLength += aad.length;
    }
    flush(s);
  }

  /** Encrypts plain into cipher, or decrypts cipher into plain; the hash takes the ciphertext. */
  static void crypt(GcmState s, byte[] plain, byte[] cipher, boolean encrypting) throws CipherException {
    int n = encrypting ? plain.length : cipher.length;
    for (int i = 0; i < n; i++) {
      if (s.used == 16) {
        for (int j = 15; j >= 12 && ++s.counter[j] == 0; j--) {
          // inc32: carry within the last four bytes
        }
        System.arraycopy(encrypt(s, s.counter), 0, s.keystream, 0, 16);
        s.used = 0;
      }
      if (encrypting) {
        cipher[i] = (byte) (plain[i] ^ s.keystream[s.used++]);
      } else {
        plain[i] = (byte) (cipher[i] ^ s.keystream[s.used++]);
      }
    }
    hash(s, cipher, 0, n);
    s.dataLength += n;
    s.stage = 2;
  }

  /** Completes the hash and writes the first tag.length bytes of the tag. */
  static void finish(GcmState s, byte[] tag) throws CipherException {
    flush(s);
    byte[] lengths = new byte[16];
    writeLong(lengths, 0, s.aadLength * 8);
    writeLong(lengths, 8, s.dataLength * 8);
    hash(s, lengths, 0, 16);
    byte[] full = encrypt(s, s.j0);
    for (int i = 0; i < 16; i++) {
      full[i] ^= (byte) ((i < 8 ? s.x0 : s.x1) >>> (56 - 8 * (i % 8)));
    }
    System.arraycopy(full, 0, tag, 0, Math.min(tag.length, 16));
    s.stage = 3;
  }

  private static byte[] encrypt(GcmState s, byte[] block) throws CipherException {
    try {
      return s.aes.doFinal(block, 0, 16);
    } catch (GeneralSecurityException e) {
      throw new CipherException("AES failed: " + e.getMessage());
    }
  }

  // GHASH over whole 16-byte blocks; a partial block waits in pending.
  private static void hash(GcmState s, byte[] data, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      s.pending[s.pendingLength++] = data[i];
      if (s.pendingLength == 16) {
        block(s);
      }
    }
  }

  // Hashes a pending partial block, padded with zeros.
  private static void flush(GcmState s) {
    if (s.pendingLength > 0) {
      java.util.Arrays.fill(s.pending, s.pendingLength, 16, (byte) 0);
      block(s);
    }
  }

  // X = (X xor block) * H in GF(2^128).
  private static void block(GcmState s) {
    long a0 = s.x0 ^ readLong(s.pending, 0);
    long a1 = s.x1 ^ readLong(s.pending, 8);
    long z0 = 0;
    long z1 = 0;
    long v0 = s.h0;
    long v1 = s.h1;
    for (int i = 0; i < 128; i++) {
      long bit = i < 64 ? a0 >>> (63 - i) : a1 >>> (127 - i);
      if ((bit & 1) != 0) {
        z0 ^= v0;
        z1 ^= v1;
      }
      boolean lsb = (v1 & 1) != 0;
      v1 = (v1 >>> 1) | (v0 << 63);
      v0 >>>= 1;
      if (lsb) {
        v0 ^= 0xE100000000000000L;
      }
    }
    s.x0 = z0;
    s.x1 = z1;
    s.pendingLength = 0;
  }

  private static long readLong(byte[] b, int off) {
    long v = 0;
    for (int i = 0; i < 8; i++) {
      v = (v << 8) | (b[off + i] & 0xFF);
    }
    return v;
  }

  private static void writeLong(byte[] b, int off, long v) {
    for (int i = 0; i < 8; i++) {
      b[off + i] = (byte) (v >>> (56 - 8 * i));
    }
  }
}
