package ZalroRio;

/**
 * The SHA-512 engine (FIPS 180-4) with its state open to subclasses: hashBits is the hash
 * size in bits (the output is the first hashBits/8 bytes of the state), chainValues the eight 64-bit
 * chaining values, which setInitialValues() sets to the SHA-512 initial values and a subclass may
 * replace (Digest384 sets the SHA-384 ones). copyStateTo(other) copies the state into other.
 * Neither the JDK nor BouncyCastle lets the initial values be set, hence the own core.
 */
public class Sha512Engine extends BaseDigest implements Cloneable {
  private static final long[] K = {
    0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
    0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
    0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
    0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
    0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
    0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
    0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
    0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
    0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
    0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
    0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
    0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
    0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
    0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
    0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
    0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
    0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
    0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
    0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
    0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L
  };

  /** The hash size in bits. */
  protected int hashBits = 512;
  /** The chaining values. */
  protected long[] chainValues = new long[8];
  private final byte[] block = new byte[128];
  private int blockLength;
  private long byteCount;
  private final long[] w = new long[80];

  public Sha512Engine() {
    try {
      setInitialValues();
    } catch (Exception x) {
      // setInitialValues() of this class does not fail
    }
  }

  /** Starts a new hash: SHA-512 initial values, nothing hashed. */
  public void setInitialValues() throws CipherException {
    chainValues[0] = 0x6a09e667f3bcc908L;
    chainValues[1] = 0xbb67ae8584caa73bL;
    chainValues[2] = 0x3c6ef372fe94f82bL;
    chainValues[3] = 0xa54ff53a5f1d36f1L;
    chainValues[4] = 0x510e527fade682d1L;
    chainValues[5] = 0x9b05688c2b3e6c1fL;
    chainValues[6] = 0x1f83d9abfb41bd6bL;
    chainValues[7] = 0x5be0cd19137e2179L;
    blockLength = 0;
    byteCount = 0;
    bitLength = hashBits;
  }

  /** Copies the state into other. */
  protected void copyStateTo(Sha512Engine other) {
    other.hashBits = hashBits;
    other.bitLength = bitLength;
    System.arraycopy(chainValues, 0, other.chainValues, 0, 8);
    System.arraycopy(block, 0, other.block, 0, 128);
    other.blockLength = blockLength;
    other.byteCount = byteCount;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha512Engine temp = new Sha512Engine();
    copyStateTo(temp);
    return temp;
  }

  @Override
  public void initialize() {
    setInitialValues();
  }

  @Override
  protected void update(byte[] array, int offset, int length) {
    byteCount += length;
    while (length > 0) {
      int n = Math.min(length, 128 - blockLength);
      System.arraycopy(array, offset, block, blockLength, n);
      blockLength += n;
      offset += n;
      length -= n;
      if (blockLength == 128) {
        compress();
        blockLength = 0;
      }
    }
  }

  @Override
  protected byte[] digest() {
    long bits = byteCount << 3;
    block[blockLength++] = (byte) 0x80;
    if (blockLength > 112) {
      java.util.Arrays.fill(block, blockLength, 128, (byte) 0);
      compress();
      blockLength = 0;
    }
    java.util.Arrays.fill(block, blockLength, 120, (byte) 0);
    for (int i = 0; i < 8; i++) {
      block[120 + i] = (byte) (bits >>> (56 - 8 * i));
    }
    compress();
    byte[] out = new byte[hashBits / 8];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) (chainValues[i >> 3] >>> (56 - 8 * (i & 7)));
    }
    return out;
  }

  private void compress() {
    for (int t = 0; t < 16; t++) {
      long v = 0;
      for (int j = 0; j < 8; j++) {
        v = (v << 8) | (block[t * 8 + j] & 0xFF);
      }
      w[t] = v;
    }
    for (int t = 16; t < 80; t++) {
      long s0 = Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7);
      long s1 = Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6);
      w[t] = w[t - 16] + s0 + w[t - 7] + s1;
    }
    long a0 = chainValues[0], b0 = chainValues[1], c0 = chainValues[2], d0 = chainValues[3], e0 = chainValues[4], f0 = chainValues[5], g0 = chainValues[6], h0 = chainValues[7];
    for (int t = 0; t < 80; t++) {
      long t1 = h0 + (Long.rotateRight(e0, 14) ^ Long.rotateRight(e0, 18) ^ Long.rotateRight(e0, 41))
          + ((e0 & f0) ^ (~e0 & g0)) + K[t] + w[t];
      long t2 = (Long.rotateRight(a0, 28) ^ Long.rotateRight(a0, 34) ^ Long.rotateRight(a0, 39))
          + ((a0 & b0) ^ (a0 & c0) ^ (b0 & c0));
      h0 = g0;
      g0 = f0;
      f0 = e0;
      e0 = d0 + t1;
      d0 = c0;
      c0 = b0;
      b0 = a0;
      a0 = t1 + t2;
    }
    chainValues[0] += a0;
    chainValues[1] += b0;
    chainValues[2] += c0;
    chainValues[3] += d0;
    chainValues[4] += e0;
    chainValues[5] += f0;
    chainValues[6] += g0;
    chainValues[7] += h0;
  }
}
