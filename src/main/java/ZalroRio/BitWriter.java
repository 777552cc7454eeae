package ZalroRio;

// stores bits of a certain length to a byte array
public class BitWriter
{
	public static final int BUFFER_SIZE = 33068;
	protected byte[] buffer = new byte[BUFFER_SIZE];
	// read and write indices into buffer; buffer contains readindex to writeindex
	int readIndex;
	int writeIndex;
	// values waiting to be written to an output byte
	int bitBuffer;
	int bitCount; // number of bits in bitBuffer
	
	int flushLimit = BUFFER_SIZE - 20; // below this, there's room to complete the next byte without extending

	public void reset()
	{
		this.readIndex = 0;
		this.writeIndex = 0;
		this.bitBuffer = 0;
		this.bitCount = 0;
	}

	// buffer needs to increase in size
	public void grow()
	{
		// Doubles the capacity and moves flushLimit to 20 bytes below the new length.
		byte[] newBuf = new byte[this.buffer.length * 2];
		System.arraycopy(this.buffer, 0, newBuf, 0, buffer.length);
		this.buffer = newBuf;
		
		this.flushLimit = this.buffer.length - 20;
	}

	// all bits written
	public void flushBits()
	{
		if (this.writeIndex == this.buffer.length)
			grow();
		if (this.bitCount > 0)
			this.buffer[this.writeIndex++] = (byte)this.bitBuffer;
		if (this.bitCount > 8)
			this.buffer[this.writeIndex++] = (byte)(this.bitBuffer >> 8);
		this.bitBuffer = 0;
		this.bitCount = 0;
	}

	// write a specified number of bits from an integer
	public void writeBits(int v, int bits)
	{
		// v must have no bits set at or above bits, or they merge into later fields. Example: 12
		// held plus 6 new makes 18; two bytes go out and 2 bits stay.
		this.bitBuffer |= (v << this.bitCount); // add given bits to buffer
		this.bitCount += bits;
		if (this.bitCount >= 16)
		{
			if (this.writeIndex > this.flushLimit)
				grow();
			this.buffer[this.writeIndex++] = (byte)this.bitBuffer;
			this.buffer[this.writeIndex++] = (byte)(this.bitBuffer >> 8);
			this.bitBuffer >>>= 16; // shift right with zero-fill because we are working with unsigned values
			this.bitCount -= 16;
		}
	}

	// return true if no bytes to transfer, otherwise false
	public boolean isEmpty()
	{
		// Bits still waiting in bitBuffer are not counted.
		return this.writeIndex == 0;
	}

	// copy values into array
	public int readBytes(byte[] b, int offset, int length)
	{
		// Moves one whole pending byte, if any, into the buffer; leftover partial bits stay in
		// bitBuffer and are not returned.
		if (this.bitCount >= 8)
		{
			this.buffer[this.writeIndex++] = (byte)this.bitBuffer;
			this.bitBuffer >>>= 8;
			this.bitCount -= 8;
		}
	
		int count = Math.min(length, this.writeIndex - this.readIndex);
		System.arraycopy(this.buffer, this.readIndex, b, offset, count);

		this.readIndex += count;
		// Once drained, both indices return to 0 so the buffer is reused from the start.
		if (this.readIndex == this.writeIndex)
		{
			this.writeIndex = 0;
			this.readIndex = 0;
		}

		return count;
	}	
}
