package ZalroRio;

class ScheduledBlockCipher extends BlockCipherBase
{
	// encryption operates on per-block basis. With 64 bit cipher, block size is 8 bytes
	private int[] keySchedule = new int[32];

	ScheduledBlockCipher(byte[] key, byte icv[], int dataOffset, int dataLength)
	{
		super(icv, 8, 8, dataOffset, dataLength);

		// prepare the key schedule
		BlockCipherEngine.prepareKey(key, 0, keySchedule);

		// The key schedule is filled before both flags mark the cipher ready.
		keyInitialized = true;
		ivInitialized = true;
	}

	@Override
	protected void advance() throws Exception
	{
		BlockCipherEngine.transform(buffer, keySchedule);
	}
}
