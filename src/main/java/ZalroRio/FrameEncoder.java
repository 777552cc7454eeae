/*
 * Writes and reads a frame made of a header, a chunked payload and an optional checksum. Writing
 * puts the parts into a scratch buffer and wraps it in this codec's tag. Reading decodes the parts
 * in order and stops early while a part is incomplete; after the payload it reads one flag to
 * decide whether the checksum is decoded.
 */
package ZalroRio;

class FrameEncoder extends BaseCodec
{
	BaseCodec headerFilter = new BaseCodec();

	ChunkedBufferDecoder payloadFilter = new ChunkedBufferDecoder();

	HeaderCodec checksumFilter = new HeaderCodec();

	/**
	 * Set once the flag after the payload is read, so later decodes skip rereading it.
	 */
	private boolean headerRead = false;

	public FrameEncoder()
	{
		this.tag = 48;
	}

	@Override
	public void writeTo(AsnBuffer target) throws CodecException
	{
		AsnBuffer temp = new AsnBuffer();
		this.headerFilter.writeTo(temp);
		this.payloadFilter.writeTo(temp);
		if (this.checksumFilter.isPresent())
		{
			this.checksumFilter.writeTo(temp);
		}
		temp.wrap(this.tag);
		target.write(temp.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] content, int offset)
	{
		offset = this.headerFilter.decode(content, offset);
		if (!this.headerFilter.complete)
		{
			return offset;
		}

		offset = this.payloadFilter.decode(content, offset);
		if (!this.payloadFilter.complete)
		{
			return offset;
		}

		if (this.headerRead == false)
		{
			if (offset < content.length)
			{
				this.readEncodingFlag(content, offset);
			}
			else
			{
				// The flag lies past the end of content, so stop before reading it.
				return offset;
			}
		}

		if (this.checksumFilter.isPresent())
		{
			offset = this.checksumFilter.decode(content, offset);
		}

		return this.finishDecode(content, offset);
	}

	// A flag value of 2 means a checksum follows
	private void readEncodingFlag(byte[] content, int offset)
	{
		boolean checksumEnabled = (this.readTag(content, offset) == 0x2);
		this.checksumFilter.setPresent(checksumEnabled);
		this.headerRead = true;
	}

}
