/*
 * Encodes and decodes a structure with tag 48 that holds a header element followed by a body
 * element. writeTo encodes both into a scratch buffer and wraps them under the tag before
 * appending. readFrom reads the child, checks its tag and decodes the two elements in the same
 * order.
 */
package ZalroRio;

class KeyedBlockCodec extends BaseCodec {
   HeaderCodec headerCodec = new HeaderCodec();
   BaseCodec bodyCodec = new BaseCodec();

   public KeyedBlockCodec() {
      // 48 is 0x30, the ASN.1 tag for a constructed SEQUENCE.
      this.tag = 48;
   }

   @Override
   public void writeTo(AsnBuffer buffer) throws ErrorCodeException {
      AsnBuffer tempBuffer = new AsnBuffer();
      this.headerCodec.writeTo(tempBuffer);
      this.bodyCodec.writeTo(tempBuffer);
      tempBuffer.wrap(this.tag);
      // The wrapped result is copied into the caller's buffer as one tagged element.
      buffer.append(tempBuffer.getTag(), tempBuffer.getData(), tempBuffer.getOffset(), tempBuffer.getLength());
   }

   @Override
   public void readFrom(AsnBuffer buffer) throws ErrorCodeException {
      AsnBuffer tempBuffer = buffer.readChild();
      this.verifyTag(tempBuffer);
      // The header must be decoded before the body, matching the order writeTo encodes them in.
      this.headerCodec.readFrom(tempBuffer);
      this.bodyCodec.readFrom(tempBuffer);
      tempBuffer.finish();
   }
}
