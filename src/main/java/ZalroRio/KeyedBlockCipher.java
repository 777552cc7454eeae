package ZalroRio;

class KeyedBlockCipher extends BlockCipherBase
{
	// expanded key schedule of 52 subkeys
	private final org.bouncycastle.crypto.BlockCipher m_key = new org.bouncycastle.crypto.engines.IDEAEngine();

    KeyedBlockCipher(byte p_key[], byte p_bytes[], int p_startOffset,
            int p_endOffset)
    {
        super(p_bytes, 8, 8, p_startOffset, p_endOffset);
        m_key.init(true, new org.bouncycastle.crypto.params.KeyParameter(p_key));
        keyInitialized = true;
        ivInitialized = true;
    }

    @Override
    protected void advance() throws Exception
    {
        m_key.processBlock(buffer, 0, buffer, 0);
    }
}
