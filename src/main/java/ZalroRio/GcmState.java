package ZalroRio;

import javax.crypto.Cipher;

/**
 * The state of one GCM operation (see Gcm). stage: 0 new, 1 started (key, IV and
 * additional data taken), 2 en/decrypting, 3 finished.
 */
class GcmState {
  int[] roundKeys;
  int rounds;
  int stage;
  byte[] tag;

  Cipher aes;
  long h0;
  long h1;
  final byte[] j0 = new byte[16];
  final byte[] counter = new byte[16];
  final byte[] keystream = new byte[16];
  int used = 16;
  long x0;
  long x1;
  final byte[] pending = new byte[16];
  int pendingLength;
  long aadLength;
  long dataLength;
}
