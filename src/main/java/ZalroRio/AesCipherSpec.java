/*
 * Holds the settings for one symmetric cipher, with a single legal key-size range built from 128,
 * 192 and 64 and a default of 128. It builds encryptor and decryptor transforms from a key, an IV
 * and the current cipher and padding modes. Every key it accepts is passed through an adjustment
 * for each 8-byte block.
 */
package ZalroRio;

public class AesCipherSpec extends SymmetricAlgorithm {
    public AesCipherSpec() {
        this.legalKeySizes = new KeySizeRange[]{new KeySizeRange(128, 192, 64)};
        this.keySize = 128;
    }

    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
        return new TripleKeyCipher(key, iv, this.cipherMode, this.paddingMode);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
        return new CbcDecryptor(key, iv, this.cipherMode, this.paddingMode);
    }

    @Override
    public void setKey(byte[] key) throws CipherException {
        // The base class stores the key first; the adjustments below then change that stored array
        // in place.
        super.setKey(key);
        // The blocks at offsets 0 and 8 are always adjusted, so the key this code works on needs
        // at least 16 bytes.
        adjustKeyBlock(this.key, 0);
        adjustKeyBlock(this.key, 8);
        if (this.key.length == 24) {
            adjustKeyBlock(this.key, 16);
        }

    }
}
