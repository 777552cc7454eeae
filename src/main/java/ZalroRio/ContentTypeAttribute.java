/*
 * Encodes and decodes a sequence of an object identifier followed by a value block. Encoding
 * writes both parts into a temporary buffer and wraps them under tag 48 before copying them out;
 * decoding returns the current offset early whenever a part is not yet complete.
 */
package ZalroRio;

class ContentTypeAttribute extends BaseCodec
{
    OidElement typeOid;
    SizedBlock typeValue;

    public ContentTypeAttribute()
    {
        typeOid = new OidElement();
        typeValue = new SizedBlock(160);
        tag = 48;
    }

    @Override
    public void writeTo(AsnBuffer output) throws CodecException
    {
        AsnBuffer tempOutput = new AsnBuffer();

        typeOid.writeTo(tempOutput);
        typeValue.writeTo(tempOutput);

        tempOutput.wrap(tag);
        output.write(tempOutput.toByteArray());   
    }    

    @Override
    protected int decodeContent(byte[] tlvBytes, int initialOffset)
    {
        int offset = initialOffset;

        offset = typeOid.decode(tlvBytes, offset);
        if (!typeOid.complete)
            return offset;

        Object certificate = null;

        // Only this one identifier is accepted, its value decoded with EmptyCodec; any other
        // raises a CodecException.
        if (typeOid.oid.equals("1.3.6.1.4.1.311.20.2.3"))
        {
            offset = typeValue.decodeWith(tlvBytes, offset, new EmptyCodec());
            if (!typeValue.complete)
                return offset;
        }
        else
            throw new CodecException(224, "Unrecognized Content-Type object identifier " + typeOid.oid);
        
        return finishDecode(tlvBytes, offset);   
    }
}
