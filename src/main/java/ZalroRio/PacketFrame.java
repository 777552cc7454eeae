/*
 * Codec for a frame with tag 48 that holds a header followed by a payload.
 */
package ZalroRio;

class PacketFrame extends BaseCodec
{
	HeaderCodec header = new HeaderCodec();
	BaseCodec payload = new BaseCodec();

	public PacketFrame()
	{
		tag = 48;
	}

	@Override
	public void writeTo(AsnBuffer b) throws ErrorCodeException
	{
		AsnBuffer data = new AsnBuffer();

		header.writeTo(data);
		payload.writeTo(data);

		// Both parts are encoded into a scratch buffer first, so that the outer tag wraps their
		// combined bytes before they are appended to b.
		data.wrap(tag);
		
		// Add frame with encoded data.
    	b.append(data.getTag(), data.getData(), data.getOffset(), data.getLength());
	}

	@Override
	public void readFrom(AsnBuffer b) throws ErrorCodeException
	{
       // Decode the header and payload.
       AsnBuffer data = b.readChild();

       this.verifyTag(data);
       // Reading must keep the header-then-payload order that writeTo uses.
       this.header.readFrom(data);
       this.payload.readFrom(data);

       data.finish();
	}

}
