package ZalroRio;

/**
 * Xtea cipher stream.
 *
 */
class XteaCipherStream extends BlockCipherBase {

    /**
     * The 128-bit key as four 32-bit words, filled from the secret in the constructor.
     */
    private int[] key = new int[4];
    private int rounds = 32;

    /**
     * Constructor.
     *
     * @param secret The 16-byte key to encrypt or decrypt the data.
     * @param data The data to encrypt or decrypt.
     * @param offset Offset into the data array at which the encrypted data
     * starts.
     * @param length The length of the encrypted data.
     * @param rounds The number of rounds to use.
     */
    XteaCipherStream(final byte[] secret, byte[] data, int offset, int length, final int rounds) {
        super(data, 8, 8, offset, length);
        XteaCipher.toWords(secret, this.key);
        this.rounds = rounds;
        this.blockAligned = true;
        // Blocks are transformed directly in the caller's data array.
        this.inPlace = true;
    }

    @Override
    protected void advance() throws Exception {
        // Modes 3 and 4 decrypt. Every other mode encrypts.
        if (mode == 4 || mode == 3) {
            XteaCipher.decipher(buffer, key, rounds);
        } else {
            XteaCipher.encipher(buffer, key, rounds);
        }
    }
}
