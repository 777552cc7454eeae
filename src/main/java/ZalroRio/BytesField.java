package ZalroRio;

/**
 * A byte-string field bound to the element that carries it: encode puts the bytes into the
 * element, decode takes them out.
 */
class BytesField {
  byte[] value;

  public void encode(BaseCodec codec) throws ErrorCodeException {
    codec.value = value;
    codec.setPresent(true);
  }

  public void decode(BaseCodec codec) throws ErrorCodeException {
    value = codec.value;
  }
}
