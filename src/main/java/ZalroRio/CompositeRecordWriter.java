package ZalroRio;

class CompositeRecordWriter extends AsnRecord
{
    RecordHeader m_recordReaderHeader = new RecordHeader();
    RecordBody m_recordReaderBody = new RecordBody();
    RecordFooter m_recordReaderFooter1 = new RecordFooter();
    TaggedRecordFooter m_recordReaderFooter2 = new TaggedRecordFooter();

    public CompositeRecordWriter()
    {
        m_tag = 48;
        m_recordReaderFooter2.m_tag = 160;
    }

    @Override
    public void writeTo(AsnBuffer p_writer) throws ExceptionText
    {
        AsnBuffer tmpWriter = new AsnBuffer();
        m_recordReaderHeader.writeTo(tmpWriter);
        m_recordReaderBody.writeTo(tmpWriter);
        m_recordReaderFooter1.writeTo(tmpWriter);
        m_recordReaderFooter2.writeTo(tmpWriter);
        tmpWriter.encapsulate(m_tag);
        p_writer.write(tmpWriter.getBuffer(), tmpWriter.getOffset(), tmpWriter.getLength(),
                tmpWriter.getCapacity());
    }

    @Override
    public void readFrom(AsnBuffer p_reader) throws ExceptionText
    {
        AsnBuffer tmpReader = p_reader.openNested();
        expectTag(tmpReader);
        m_recordReaderHeader.readFrom(tmpReader);
        m_recordReaderBody.readFrom(tmpReader);
        m_recordReaderFooter1.readFrom(tmpReader);
        m_recordReaderFooter2.readFrom(tmpReader);
        tmpReader.finish();
    }
}
