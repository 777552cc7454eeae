package ZalroRio;

class ContentTypeAttribute extends EncodableElement
{
    OidElement typeOid;
    ExplicitTaggedElement typeValue;

    public ContentTypeAttribute()
    {
        typeOid = new OidElement();
        typeValue = new ExplicitTaggedElement(160);
        tag = 48;
    }

    @Override
    public void encode(EncodingBuffer output) throws CodecException
    {
        EncodingBuffer tempOutput = new EncodingBuffer();

        typeOid.encode(tempOutput);
        typeValue.encode(tempOutput);

        tempOutput.writeHeader(tag);
        output.write(tempOutput.toByteArray());   
    }    

    @Override
    protected int decodeValue(byte[] tlvBytes, int initialOffset)
    {
        int offset = initialOffset;

        offset = typeOid.decode(tlvBytes, offset);
        if (!typeOid.present)
            return offset;

        Object certificate = null;

        if (typeOid.oid.equals("1.3.6.1.4.1.311.20.2.3"))
        {
            offset = typeValue.decodeWith(tlvBytes, offset, new AnyElement());
            if (!typeValue.present)
                return offset;
        }
        else
            new CodecException(224, "Unrecognized Content-Type object identifier " + typeOid.oid);
        
        return finishDecode(tlvBytes, offset);   
    }
}
