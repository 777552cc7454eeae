/*
 * A field value whose text is what the parent toString leaves in text, followed by each value byte
 * as hex, each preceded by ", ".
 */
package ZalroRio;

class BinaryStringValue extends FieldValue {
   public BinaryStringValue() {
      this.init(22, 4, false);
      this.format = 3;
   }

   @Override
   public String toString() {
      // The returned string is discarded; the result is read back from this.text after the hex
      // bytes are appended.
      super.toString();
      byte[] valueBytes = this.getBytes();

      for(int i = 0; i < this.getLength(); ++i) {
         this.text.append(", ");
         this.text.append(HexCodec.toHex(valueBytes[i]));
      }

      return this.text.getText();
   }
}
