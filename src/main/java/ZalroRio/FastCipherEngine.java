/*
 * A block engine that encrypts 16-byte blocks with Bouncy Castle's Twofish, keyed once in the
 * constructor.
 */
package ZalroRio;

class FastCipherEngine extends BlockCipherBase {
   private final org.bouncycastle.crypto.BlockCipher engine = new org.bouncycastle.crypto.engines.TwofishEngine();

   FastCipherEngine(byte[] key, byte[] data, int numBytes, int blockAlg) {
      super(data, 16, 16, numBytes, blockAlg);
      // true puts the engine in encryption mode, and the key and IV flags mark the parent ready to
      // process.
      this.engine.init(true, new org.bouncycastle.crypto.params.KeyParameter(key));
      this.ivInitialized = true;
      this.keyInitialized = true;
   }

   @Override
   protected void advance() throws Exception {
      // Encrypts the block at the start of buffer in place, since input and output are the same
      // array and offset.
      this.engine.processBlock(this.buffer, 0, this.buffer, 0);
   }
}
