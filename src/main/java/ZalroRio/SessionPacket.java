/*
 * Encodes and decodes a structured element with tag 48 whose members keep a fixed order: an
 * optional header tagged 160, six required members, then three optional members tagged 161, 162
 * and 163. writeTo builds the encoding in a scratch buffer and appends it to the caller's buffer.
 * readFrom takes the next child element, checks its tag, and reads the members in the same order,
 * using the next tag to decide whether each optional member is there.
 */
package ZalroRio;

class SessionPacket
    extends BaseCodec {
  SizedBlock header = new SizedBlock(160);
  BaseCodec digest = new BaseCodec();
  AlgorithmIdentifierElement options = new AlgorithmIdentifierElement();
  HeaderCodec credentials = new HeaderCodec();
  BaseCodec settings = new BaseCodec();
  BaseCodec payload = new BaseCodec();
  BaseCodec extras = new BaseCodec();
  BaseCodec tagA = new BaseCodec();
  BaseCodec tagB = new BaseCodec();
  BaseCodec tagC = new BaseCodec();

  /**
   * The three optional tagged members start absent, and readFrom marks one present only when its
   * tag shows up.
   */
  public SessionPacket() {
    super();
    tag = 48;
    tagA.setTag(161);
    tagB.setTag(162);
    tagC.setTag(163);
    tagA.setPresent(false);
    tagB.setPresent(false);
    tagC.setPresent(false);
    header.inner = new HeaderCodec();
  }

  @Override
  public void writeTo(AsnBuffer buf) throws ErrorCodeException {
    AsnBuffer temp = new AsnBuffer();
    if (header.isPresent()) {
      header.writeTo(temp);
    }
    credentials.writeTo(temp);
    options.writeTo(temp);
    settings.writeTo(temp);
    digest.writeTo(temp);
    payload.writeTo(temp);
    extras.writeTo(temp);
    temp.wrap(tag);
    // Tagged elements are written only when present
    if (tagA.isPresent()) {
      // The tag is set again just before writing, so this member goes out as 161 even if its tag
      // was changed after construction.
      tagA.setTag(161);
      tagA.writeTo(temp);
    }
    if (tagB.isPresent()) {
      tagB.setTag(162);
      tagB.writeTo(temp);
    }
    if (tagC.isPresent()) {
      tagC.setTag(163);
      tagC.writeTo(temp);
    }
    buf.append(temp.getTag(), temp.getData(), temp.getOffset(), temp.getLength());
  }

  @Override
  public void readFrom(AsnBuffer buf) throws ErrorCodeException {
    AsnBuffer temp = buf.readChild();
    verifyTag(temp);
    // The header is recognized only when tag 160 comes first; otherwise it is marked absent and
    // reading goes straight to credentials.
    if (temp.peekTag() == 160) {
      header.readFrom(temp);
    }
    else {
      header.setPresent(false);
    }
    credentials.readFrom(temp);
    options.readFrom(temp);
    settings.readFrom(temp);
    digest.readFrom(temp);
    payload.readFrom(temp);
    extras.readFrom(temp);
    // The optional tags are checked only in the order 161, 162, 163, so a member that arrives out
    // of that order is not read here.
    if (temp.peekTag() == 161) {
      tagA.setPresent(true);
      tagA.readFrom(temp);
    }
    if (temp.peekTag() == 162) {
      tagB.setPresent(true);
      tagB.readFrom(temp);
    }
    if (temp.peekTag() == 163) {
      tagC.setPresent(true);
      tagC.readFrom(temp);
    }
    temp.finish();
  }
}
