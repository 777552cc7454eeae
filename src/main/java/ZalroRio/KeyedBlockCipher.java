package ZalroRio;

class KeyedBlockCipher extends BlockProcessor
{
	// expanded key schedule of 52 subkeys
	private short m_key[] = new short[52];

    KeyedBlockCipher(byte p_key[], byte p_bytes[], int p_startOffset,
            int p_endOffset)
    {
        super(p_bytes, 8, 8, p_startOffset, p_endOffset);
        BlockCipherCore.expandKey(p_key, m_key);
        m_hasKey = true;
        m_isInitialized = true;
    }

    @Override
    protected void transformBlock() throws Exception
    {
        BlockCipherCore.processBlock(m_block, m_key);
    }
}
