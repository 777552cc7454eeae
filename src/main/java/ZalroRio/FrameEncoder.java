package ZalroRio;

class FrameEncoder extends BaseFilter
{
	HeaderFilter headerFilter = new HeaderFilter();

	PayloadFilter payloadFilter = new PayloadFilter();

	ChecksumFilter checksumFilter = new ChecksumFilter();

	private boolean headerRead = false;

	public FrameEncoder()
	{
		this.frameType = 48;
	}

	@Override
	public void encode(FrameBuffer target) throws CodecException
	{
		FrameBuffer temp = new FrameBuffer();
		this.headerFilter.encode(temp);
		this.payloadFilter.encode(temp);
		if (this.checksumFilter.isEnabled())
		{
			this.checksumFilter.encode(temp);
		}
		temp.writeByte(this.frameType);
		target.write(temp.toByteArray());
	}

	@Override
	protected int parseContent(byte[] content, int offset)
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
				return offset;
			}
		}

		if (this.checksumFilter.isEnabled())
		{
			offset = this.checksumFilter.decode(content, offset);
		}

		return this.readTrailer(content, offset);
	}

	// A flag value of 2 means a checksum follows
	private void readEncodingFlag(byte[] content, int offset)
	{
		boolean checksumEnabled = (this.readByte(content, offset) == 0x2);
		this.checksumFilter.setEnabled(checksumEnabled);
		this.headerRead = true;
	}

}
