package ZalroRio;

// reads bits of a certain length from a byte array
public class BitReader
{
	private byte[] buffer; // buffer for data
	private int readPos = 0; // current read position
	private int endPos = 0; // end of data
	
	private int bitBuffer = 0; // bits that cannot be parsed into a byte yet
	private int bitCount = 0; // number of bits in bitBuffer
	
	// return the given number of bits as an integer
	// will return -1 if not enough bits are present
	public int peekBits(int bits)
	{
		// Refills at most once per call, two input bytes at a time with the low byte first; new
		// bits go above the bits already held.
		if (bitCount < bits)
		{
			if (this.readPos == this.endPos) // if no more data left
				return -1; // indicate that the bits aren't there
			
			// With one byte left, it is taken only if it completes the request; otherwise -1 is
			// returned and nothing is consumed.
			if (this.readPos == this.endPos - 1)
			{
				if (this.bitCount + 8 < bits)
					return -1;
				
				this.bitBuffer |= (this.buffer[this.readPos++] & 0xFF) << this.bitCount;
				this.bitCount += 8;
			}
			else
			{
				// Example: bytes 0x34 then 0x12 with bitCount 3 add 0x1234 << 3 to the bit buffer.
				this.bitBuffer |= (((this.buffer[this.readPos++] & 0xFF) | ((this.buffer[this.readPos++] & 0xFF) << 8)) << this.bitCount);
				this.bitCount += 16;
			}
		}
		return this.bitBuffer & ((1 << bits) - 1); // 1, 11, 111, 1111, etc.
	}

	// skip the given number of bits
	// assumes that peekBits was called already
	public void skipBits(int bits)
	{
		// Nothing is checked here: bits must not exceed getBitsAvailable(), or bitCount goes
		// negative.
		this.bitBuffer >>= bits;
		this.bitCount -= bits;
	}

	// read the given number of bits from input
	public int readBits(int bits) throws DecodeException
	{
		// Returns -1 and consumes nothing when too few bits remain; no DecodeException is raised
		// here.
		int val = this.peekBits(bits);
		if (val != -1)
			this.skipBits(bits);
		return val;			
	}

	// try to read the given number of bits
	public int tryReadBits(int bits)
	{
		int val = this.peekBits(bits);
		if (val != -1)
			this.skipBits(bits);
		return val;
	}

	// number of bits held in the bit buffer
	public int getBitsAvailable()
	{
		return this.bitCount;
	}

	// number of bytes in input that are left
	public int getBytesRemaining()
	{
		// Whole bytes still held count too: 5 unread input bytes with bitCount 13 gives 6.
		return (this.endPos - this.readPos) + (this.bitCount >> 3);
	}

	// forget any bits not written to a byte
	public void alignToByte()
	{
		this.bitBuffer >>= (this.bitCount & 0x7);
		this.bitCount &= 0xFFF8; // clear all bits that are not a whole number of bytes
	}

	// true when all input bytes have been consumed
	public boolean isEndOfInput()
	{
		return (this.readPos == this.endPos);
	}

	// read a number of bytes directly
	// assumes that the output has been byte-aligned
	public int readBytes(byte[] b, int offset, int count)
	{
		int xfer = 0;
		
		// output bytes still in our buffer, if any
		while (this.bitCount > 0 && count > 0)
		{
			b[offset++] = (byte)this.bitBuffer; // lower 8 bits output
			this.bitBuffer >>= 8;
			this.bitCount -= 8;
			--count;
			++xfer;
		}
		if (count == 0)
			return xfer;
		
		// output from input buffer, all bytes are full now
		int end = this.endPos - this.readPos;
		if (count > end)
		{
			count = end; // no more than available in buffer
		}
		System.arraycopy(this.buffer, this.readPos, b, offset, count);
		this.readPos += count; // now as many already consumed as were copied

		// If an odd number of bytes remains, move one into the bit buffer
		// so that the rest of the input stays in pairs.
		//
		if (((this.readPos - this.endPos) & 0x1) != 0)
		{
			this.bitBuffer = (this.buffer[this.readPos++] & 0xFF); // push the residual byte into bit buffer
			this.bitCount = 8;
		}
		return xfer + count;
	}

	// fill the bit reader buffer with a new array of data
	public void setInput(byte[] buf, int offset, int length) throws DecodeException
	{
		if (this.readPos < this.endPos)
		{
			// Unread bytes of the previous buffer go in front of the new data, so the range check
			// below covers the merged array.
			byte[] newBuf = new byte[length + this.endPos - this.readPos];
			System.arraycopy(this.buffer, this.readPos, newBuf, 0, this.endPos - this.readPos);
			System.arraycopy(buf, offset, newBuf, this.endPos - this.readPos, length);
			buf = newBuf;
			offset = 0;
			length = buf.length;
		}
		int end = offset + length;
		if (offset < 0 || end > buf.length || offset > end)
			throw new DecodeException(199, "Argument out of range");
		
		// An odd length hands its first byte to the bit buffer, above any bits held, leaving an
		// even count.
		if ((length & 1) != 0)
		{
			this.bitBuffer |= (buf[offset++] & 0xFF) << this.bitCount;
			this.bitCount += 8;
		}

		// parameter checks complete, update the input and buffer positions
		this.buffer = buf;
		this.readPos = offset;
		this.endPos = end;
	}
}
