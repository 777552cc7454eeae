/*
 * Declares one abstract operation that subclasses apply to a byte block.
 */
package ZalroRio;

public abstract class BlockCipher {
    public abstract void processBlock(byte[] block);
}
