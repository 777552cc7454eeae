package ZalroRio;

class KeyedBlockCodec extends AsnStructure {
   HeaderCodec headerCodec = new HeaderCodec();
   BodyCodec bodyCodec = new BodyCodec();

   public KeyedBlockCodec() {
      this.tag = 48;
   }

   @Override
   public void write(AsnBuffer buffer) throws ErrorCodeException {
      AsnBuffer tempBuffer = new AsnBuffer();
      this.headerCodec.write(tempBuffer);
      this.bodyCodec.write(tempBuffer);
      tempBuffer.setTag(this.tag);
      buffer.append(tempBuffer.getTag(), tempBuffer.getData(), tempBuffer.getOffset(), tempBuffer.getLength());
   }

   @Override
   public void read(AsnBuffer buffer) throws ErrorCodeException {
      AsnBuffer tempBuffer = buffer.readChild();
      this.verifyTag(tempBuffer);
      this.headerCodec.read(tempBuffer);
      this.bodyCodec.read(tempBuffer);
      tempBuffer.finish();
   }
}
