package ZalroRio;

class PacketFrame extends FrameBase
{
	FrameHeader header = new FrameHeader();
	FramePayload payload = new FramePayload();

	public PacketFrame()
	{
		type = 48;
	}

	@Override
	public void encode(FrameData b) throws ErrorCodeException
	{
		FrameData data = new FrameData();

		header.encode(data);
		payload.encode(data);

		data.setType(type);
		
		// Add frame with encoded data.
    	b.write(data.getId(), data.getFlags(), data.getLength(), data.getChecksum());
	}

	@Override
	public void decode(FrameData b) throws ErrorCodeException
	{
       // Decode the header and payload.
       FrameData data = b.getBuffer();

       this.readHeader(data);
       this.header.decode(data);
       this.payload.decode(data);

       data.close();
	}

}
