package ZalroRio;

class TripleFieldCodec extends BaseFilter
{
  FieldCodec firstField  = new FieldCodec();
  FieldCodec secondField = new FieldCodec();
  FieldCodec thirdField  = new FieldCodec();

  public TripleFieldCodec()
  {
    this.tag = '0';
  }

  @Override
  public void writeTo(ByteOutput out) throws CodecException
  {
    ByteOutput bo = new ByteOutput();
    this.firstField.writeTo(bo);
    this.secondField.writeTo(bo);
    this.thirdField.writeTo(bo);
    bo.wrap(this.tag);
    out.write(bo.toByteArray());
  }

  @Override
  protected int readFrom(byte[] buf, int i)
  {
    i = this.firstField.decode(buf, i);
    if (!this.firstField.complete) {
      return i;
    }
    i = this.secondField.decode(buf, i);
    if (!this.secondField.complete) {
      return i;
    }
    i = this.thirdField.decode(buf, i);
    if (!this.thirdField.complete) {
      return i;
    }
    return finishRead(buf, i);
  }
}
