package ZalroRio;

/**
* Optional Bytes Field
*
* Supports encoding and decoding a non-zero length bytes field.
* When no bytes are present, the field will be missing entirely
*/
class OptionalBytesField extends BytesField
{
  /**
  * Opt-out of serialization.
  */
  @Override
  public void encode(BaseCodec codec) throws ErrorCodeException
  {
      // A null or empty value marks the field absent and writes nothing.
      if (super.value == null || super.value.length == 0)
      {
          codec.setPresent(false);
          return;
      }
      super.encode(codec);
  }

  /**
  * Skip unpresent field.
  */
  @Override
  public void decode(BaseCodec codec) throws ErrorCodeException
  {
      // An absent field leaves the current value untouched.
      if (!codec.isPresent())
          return;
      super.decode(codec);
  }
}
