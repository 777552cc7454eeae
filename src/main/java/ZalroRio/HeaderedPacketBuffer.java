package ZalroRio;

/**
 * Packet buffer that starts with a 16-byte header of four values.
 */
class HeaderedPacketBuffer extends PacketBuffer
{
	/**
	 * Constructor.
	 */
	public HeaderedPacketBuffer()
	{
		// Reserves the 16-byte header as four zero values written before any body data.
		writeHeaderInt( 0 );
		writeHeaderInt( 0 ); 
		writeHeaderInt( 0 );
		writeHeaderInt( 0 );
	}


	/**
	 * Constructor
	 *
	 * @param bytes pre-populated byte array
	 */
	public HeaderedPacketBuffer(byte[] bytes)
	{
		super(bytes);
		// Reads past the four header values so reading starts at the body.
		readHeaderInt();
		readHeaderInt();
		readHeaderInt();
		readHeaderInt();
	}


	/**
	 * This method returns the max buffer size for this buffer type.
	 *
	 * @return int maximum buffer size of this object
	 */
	@Override
	public int getMaxSize()
	{
		// Leaves out the 16 header bytes.
		return length - 16;
	}


	/**
	 *  Quickly determine if we have more data to read
	 *
	 * @return boolean true if more data to read, otherwise false
	 */
	public boolean hasRemaining()
	{
		return position < length;
	}


	/**
	 * Writes a byte array prefixed with its length stored in a single byte.
	 *
	 * @param bytes the bytes to write
	 */
	@Override
	public void writeBytesField( byte[] bytes )
	{
		// The prefix keeps only the low 8 bits, so only arrays of 0 to 255 bytes read back whole;
		// 300 bytes get the prefix 44.
		writeByte(bytes.length & 0xFF);
		writeBytes(bytes, 0, bytes.length);
	}


	@Override
	public byte[] readBytesField()
	{
		// Masks the prefix so it reads as 0 to 255, never negative.
		return readBytes(readByte() & 0xFF);
	}

	public void writeIntBytes(int i, byte[] bytes)
	{
		// Write the value first
		writeInt(i);
		// Then write the length and the bytes
		writeInt(bytes.length);
		writeBytes(bytes, 0, bytes.length);
	}


	/**
	 *  Skips the given number of bytes.
	 *
	 * @param off number of bytes to skip
	 */
	public void skipBytes(int off )
	{
		// Verify the bytes can be skipped before moving the position
		ensureAvailable(off);		
		position += off;
	}
}
