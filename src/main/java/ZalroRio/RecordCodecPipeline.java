package ZalroRio;

class RecordCodecPipeline extends BaseCodec
{
    HeaderCodec m_headerCodec = new HeaderCodec();
    BaseCodec m_bodyCodec = new BaseCodec();
    AlgorithmIdentifierElement m_footerCodec1 = new AlgorithmIdentifierElement();
    BaseCodec m_footerCodec2 = new BaseCodec();
    AlgorithmIdentifierElement m_footerCodec3 = new AlgorithmIdentifierElement();
    ChunkedBufferDecoder m_footerCodec4 = new ChunkedBufferDecoder();
    BaseCodec m_footerCodec5 = new BaseCodec();
    private boolean m_isFrenchOld = false;
    private boolean m_isFrench = false;

    public RecordCodecPipeline()
    {
        tag = 48;
        m_footerCodec2.setPresent(false);
        m_footerCodec5.setPresent(false);
        m_footerCodec2.tag = 160;
        m_footerCodec5.tag = 161;
    }

    @Override
    public void writeTo(AsnBuffer p_recordBuffer) throws DecodeException
    {
        AsnBuffer tmpWriter = new AsnBuffer();
        m_headerCodec.writeTo(tmpWriter);
        m_bodyCodec.writeTo(tmpWriter);
        m_footerCodec1.writeTo(tmpWriter);

        if (m_footerCodec2.isPresent())
        {
            m_footerCodec2.setTag(160);
            m_footerCodec2.writeTo(tmpWriter);
        }

        m_footerCodec3.writeTo(tmpWriter);
        m_footerCodec4.writeTo(tmpWriter);

        if (m_footerCodec5.isPresent())
        {
            m_footerCodec5.setTag(161);
            m_footerCodec5.writeTo(tmpWriter);
        }

        tmpWriter.wrap(tag);
        p_recordBuffer.write(tmpWriter.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] p_reusableBuffer, int p_startOffset)
    {
        int ctr = p_startOffset;
        ctr = m_headerCodec.decode(p_reusableBuffer, ctr);

        if (!m_headerCodec.complete)
        {
            return ctr;
        }

        ctr = m_bodyCodec.decode(p_reusableBuffer, ctr);

        if (!m_bodyCodec.complete)
        {
            return ctr;
        }

        ctr = m_footerCodec1.decode(p_reusableBuffer, ctr);

        if (!m_footerCodec1.complete)
        {
            return ctr;
        }

        if (!m_isFrenchOld)
        {
            if (ctr >= p_reusableBuffer.length)
            {
                return ctr;
            }

            detectFirstFlag(p_reusableBuffer, ctr);
        }

        if (m_footerCodec2.isPresent())
        {
            ctr = m_footerCodec2.decode(p_reusableBuffer, ctr);
        }

        ctr = m_footerCodec3.decode(p_reusableBuffer, ctr);

        if (!m_footerCodec3.complete)
        {
            return ctr;
        }

        ctr = m_footerCodec4.decode(p_reusableBuffer, ctr);

        if (!m_footerCodec4.complete)
        {
            return ctr;
        }

        if (ctr < p_reusableBuffer.length)
        {
            if (!m_isFrench)
            {
                detectSecondFlag(p_reusableBuffer, ctr);
            }

            if (m_footerCodec5.isPresent())
            {
                ctr = m_footerCodec5.decode(p_reusableBuffer, ctr);
            }
        }

        return finishDecode(p_reusableBuffer, ctr);
    }

    protected void detectFirstFlag(byte[] p_reusableBuffer, int p_offset)
    {
        int firstOptionalByte = readTag(p_reusableBuffer, p_offset);

        if (firstOptionalByte == 160)
        {
            m_footerCodec2.setPresent(true);
        }
        else
        {
            m_footerCodec2.setPresent(false);
        }

        m_isFrenchOld = true;
    }

    protected void detectSecondFlag(byte[] p_reusableBuffer, int p_offset)
    {
        int secondOptionalByte = readTag(p_reusableBuffer, p_offset);
        int bitMask = 0xA0;
        int result = bitMask & secondOptionalByte;

        if (result == 160)
        {
            m_footerCodec5.setPresent(true);
        }
        else
        {
            m_footerCodec5.setPresent(false);
        }

        m_isFrench = true;
    }
}
