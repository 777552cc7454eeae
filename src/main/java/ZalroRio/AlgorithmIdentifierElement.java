package ZalroRio;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 * (RFC 5280); parameters is left out when it is not present. Also the callers' FooterCodec and
 * TrailingCodec (a SignerInfo's digest and signature algorithms).
 */
class AlgorithmIdentifierElement extends BaseCodec {
  OidElement algorithm = new OidElement();
  BaseCodec parameters = new BaseCodec();

  public AlgorithmIdentifierElement() {
    tag = 48;
    parameters.setPresent(false);
  }

  @Override
  public void writeTo(AsnBuffer out) {
    AsnBuffer content = new AsnBuffer();
    algorithm.writeTo(content);
    if (parameters.isPresent()) {
      parameters.writeTo(content);
    }
    content.wrap(tag);
    out.write(content.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] data, int offset) {
    int end = offset + contentLength;
    if (end > data.length) {
      return offset;
    }
    int position = algorithm.decode(data, offset);
    parameters.setPresent(position < end);
    if (position < end) {
      position = parameters.decode(data, position);
    }
    if (position != end) {
      throw new DecodeException(208, "AlgorithmIdentifier content does not end at " + end);
    }
    return finishDecode(data, position);
  }
}
