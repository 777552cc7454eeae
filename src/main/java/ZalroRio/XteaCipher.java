/*
 * Encrypts and decrypts one 8-byte block in place with a two-half, Feistel-style round function,
 * reading both the block and a 16-byte key as big-endian ints. toWords converts the key first, and
 * encipher and decipher invert each other only when given the same key words and round count n.
 */
package ZalroRio;

public class XteaCipher
        extends CipherBase {
    /**
     * Masks each shifted byte because Java bytes are signed; e.g. a byte of 0x80 alone would
     * otherwise sign-extend to 0xFFFFFF80.
     */
    private static int readInt(byte[] b, int i) {
        return (b[i] << 24) & 0xFF000000
                | (b[i + 1] << 16) & 0xFF0000
                | (b[i + 2] << 8) & 0xFF00
                | b[i + 3] & 0xFF;
    }

    private static void writeInt(int n, byte[] b, int i) {
        b[i] = (byte)(n >>> 24);
        b[i + 1] = (byte)(n >>> 16);
        b[i + 2] = (byte)(n >>> 8);
        b[i + 3] = (byte)n;
    }

    static void toWords(byte[] key, int[] ints) {
        for (int i = 0; i < 4; i++) {
            ints[i] = readInt(key, i * 4);
        }
    }

    static void encipher(byte[] data, int[] key, int n) {
        int DELTA = -1640531527;
        int sum = 0;
        int y = readInt(data, 0);
        int z = readInt(data, 4);
        // Int overflow wraps modulo 2^32, which the rounds rely on; only data bytes 0 to 7 are
        // read and overwritten.
        for (int i = 0; i < n; i++) {
            sum += DELTA;
            y += (z << 4) + key[0] ^ z + sum ^ (z >>> 5) + key[1];
            z += (y << 4) + key[2] ^ y + sum ^ (y >>> 5) + key[3];
        }
        writeInt(y, data, 0);
        writeInt(z, data, 4);
    }

    static void decipher(byte[] data, int[] key, int n) {
        int DELTA = -1640531527;
        // -957401312 is DELTA * 32, the sum reached after 32 rounds
        int sum = n == 32 ? -957401312 : DELTA * n;
        int y = readInt(data, 0);
        int z = readInt(data, 4);
        // Undoes the rounds in reverse order, updating z before y and stepping sum back down by
        // DELTA after each round.
        for (int i = 0; i < n; i++) {
            z -= (y << 4) + key[2] ^ y + sum ^ (y >>> 5) + key[3];
            y -= (z << 4) + key[0] ^ z + sum ^ (z >>> 5) + key[1];
            sum -= DELTA;
        }
        writeInt(y, data, 0);
        writeInt(z, data, 4);
    }
}
