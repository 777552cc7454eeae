package ZalroRio;

class CompositeRecordWriter extends BaseCodec
{
    HeaderCodec m_recordReaderHeader = new HeaderCodec();
    BaseCodec m_recordReaderBody = new BaseCodec();
    BaseCodec m_recordReaderFooter1 = new BaseCodec();
    BaseCodec m_recordReaderFooter2 = new BaseCodec();

    public CompositeRecordWriter()
    {
        tag = 48;
        m_recordReaderFooter2.tag = 160;
    }

    @Override
    public void writeTo(AsnBuffer p_writer) throws DecodeException
    {
        AsnBuffer tmpWriter = new AsnBuffer();
        m_recordReaderHeader.writeTo(tmpWriter);
        m_recordReaderBody.writeTo(tmpWriter);
        m_recordReaderFooter1.writeTo(tmpWriter);
        m_recordReaderFooter2.writeTo(tmpWriter);
        tmpWriter.wrap(tag);
        p_writer.append(tmpWriter.getTag(), tmpWriter.getData(), tmpWriter.getOffset(),
                tmpWriter.getLength());
    }

    @Override
    public void readFrom(AsnBuffer p_reader) throws DecodeException
    {
        AsnBuffer tmpReader = p_reader.readChild();
        verifyTag(tmpReader);
        m_recordReaderHeader.readFrom(tmpReader);
        m_recordReaderBody.readFrom(tmpReader);
        m_recordReaderFooter1.readFrom(tmpReader);
        m_recordReaderFooter2.readFrom(tmpReader);
        tmpReader.finish();
    }
}
