package ZalroRio;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * The DES core with its 32-word key schedule open (BouncyCastle's DESEngine): prepareKey
 * fills the encryption schedule from the 8 key bytes at offset, transform enciphers one
 * 8-byte block in place.
 */
final class BlockCipherEngine extends DESEngine {
  private static final BlockCipherEngine CORE = new BlockCipherEngine();

  private BlockCipherEngine() {
  }

  static void prepareKey(byte[] key, int offset, int[] schedule) {
    byte[] k = java.util.Arrays.copyOfRange(key, offset, offset + 8);
    System.arraycopy(CORE.generateWorkingKey(true, k), 0, schedule, 0, 32);
  }

  static void transform(byte[] block, int[] schedule) {
    CORE.desFunc(schedule, block, 0, block, 0);
  }
}
