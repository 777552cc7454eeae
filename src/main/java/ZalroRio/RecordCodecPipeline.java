package ZalroRio;

class RecordCodecPipeline extends AsnElement
{
    HeaderCodec m_headerCodec = new HeaderCodec();
    BodyCodec m_bodyCodec = new BodyCodec();
    FooterCodec m_footerCodec1 = new FooterCodec();
    OptionalFooterCodec m_footerCodec2 = new OptionalFooterCodec();
    TrailingCodec m_footerCodec3 = new TrailingCodec();
    ClosingCodec m_footerCodec4 = new ClosingCodec();
    ExtensionCodec m_footerCodec5 = new ExtensionCodec();
    private boolean m_isFrenchOld = false;
    private boolean m_isFrench = false;

    public RecordCodecPipeline()
    {
        m_tag = 48;
        m_footerCodec2.setPresent(false);
        m_footerCodec5.setPresent(false);
        m_footerCodec2.m_tag = 160;
        m_footerCodec5.m_tag = 161;
    }

    @Override
    public void writeTo(DerOutput p_recordBuffer) throws DecodeException
    {
        DerOutput tmpWriter = new DerOutput();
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

        tmpWriter.encapsulate(m_tag);
        p_recordBuffer.write(tmpWriter.toByteArray());
    }

    @Override
    protected int parseBytes(byte[] p_reusableBuffer, int p_startOffset)
    {
        int ctr = p_startOffset;
        ctr = m_headerCodec.decode(p_reusableBuffer, ctr);

        if (!m_headerCodec.m_decoded)
        {
            return ctr;
        }

        ctr = m_bodyCodec.decode(p_reusableBuffer, ctr);

        if (!m_bodyCodec.m_decoded)
        {
            return ctr;
        }

        ctr = m_footerCodec1.decode(p_reusableBuffer, ctr);

        if (!m_footerCodec1.m_decoded)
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

        if (!m_footerCodec3.m_decoded)
        {
            return ctr;
        }

        ctr = m_footerCodec4.decode(p_reusableBuffer, ctr);

        if (!m_footerCodec4.m_decoded)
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

        return finishParse(p_reusableBuffer, ctr);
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
