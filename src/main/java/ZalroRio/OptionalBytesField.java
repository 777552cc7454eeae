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
  public void encode(FieldCodec codec) throws ErrorCodeException
  {
      if (super.value == null || super.value.length == 0)
      {
          codec.markPresent(false);
          return;
      }
      super.encode(codec);
  }

  /**
  * Skip unpresent field.
  */
  @Override
  public void decode(FieldCodec codec) throws ErrorCodeException
  {
      if (codec.isMissing())
          return;
      super.decode(codec);
  }
}
