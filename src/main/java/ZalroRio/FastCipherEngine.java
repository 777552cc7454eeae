package ZalroRio;

class FastCipherEngine extends BlockCipherBase {
   private int[] roundKeys = new int[40];
   private int[] sBoxes = new int[1024];

   FastCipherEngine(byte[] key, byte[] data, int numBytes, int blockAlg) {
      super(data, 16, 16, numBytes, blockAlg);
      BlockCipherCore.expandKey(key, this.roundKeys, this.sBoxes);
      this.initialized = true;
      this.keyed = true;
   }

   @Override
   protected void processBlocks() throws Exception {
      BlockCipherCore.processBlock(this.block, this.roundKeys, this.sBoxes);
   }
}
