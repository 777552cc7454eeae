/*
 * Encodes three BaseCodec fields in order inside one element tagged '0', and decodes them in the
 * same order.
 */
package ZalroRio;

class TripleFieldCodec extends BaseCodec
{
  BaseCodec firstField  = new BaseCodec();
  BaseCodec secondField = new BaseCodec();
  BaseCodec thirdField  = new BaseCodec();

  public TripleFieldCodec()
  {
    this.tag = '0';
  }

  @Override
  public void writeTo(AsnBuffer out) throws CodecException
  {
    AsnBuffer bo = new AsnBuffer();
    this.firstField.writeTo(bo);
    this.secondField.writeTo(bo);
    this.thirdField.writeTo(bo);
    bo.wrap(this.tag);
    out.write(bo.toByteArray());
  }

  /**
   * Each field starts at the offset the previous one returned; if one is incomplete, its offset is
   * returned and finishDecode is not called.
   */
  @Override
  protected int decodeContent(byte[] buf, int i)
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
    return finishDecode(buf, i);
  }
}
