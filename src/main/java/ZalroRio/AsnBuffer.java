package ZalroRio;

import java.io.ByteArrayOutputStream;

/**
 * The ASN.1 buffer: a DER writer, and a reader over encoded elements.
 *
 * As a writer it collects content ({@link #write(byte[])}, {@link #append}); once a tag is set
 * with {@link #wrap(int)}, {@link #toByteArray()} gives that content as one element (identifier,
 * length, content), while getTag/getData/getOffset/getLength still give the bare parts.
 * Lengths are DER (definite) unless setLengthMode(false) asks for the indefinite form.
 *
 * As a reader ({@link #AsnBuffer(byte[])}) it has a cursor: {@link #readChild()} takes the next
 * element and gives a buffer over its content, {@link #peekTag()} looks at the next identifier,
 * {@link #finish()} checks that nothing is left.
 *
 * The callers knew it as DerOutput, EncodeBuffer, Asn1Writer, Encoder, EncodingBuffer,
 * FrameBuffer, FrameData and ByteOutput (TripleFieldCodec's, not the gzip sink).
 */
class AsnBuffer {
  private ByteArrayOutputStream out;
  private byte[] data;
  private int tag;
  private boolean definite = true;
  /** The read cursor. */
  int position;

  public AsnBuffer() {
    out = new ByteArrayOutputStream();
  }

  public AsnBuffer(byte[] encoded) {
    data = encoded;
  }

  private AsnBuffer(int tag, byte[] content) {
    this.tag = tag;
    this.data = content;
  }

  public void write(byte[] bytes) {
    out.write(bytes, 0, bytes.length);
  }

  /** Appends one element: identifier, DER length, and len octets of data from off. */
  public void append(int tag, byte[] data, int off, int len) {
    out.write(tag);
    writeLength(out, len);
    out.write(data, off, len);
  }

  /** Makes this buffer's content the content of one element with this tag. */
  public void wrap(int tag) {
    this.tag = tag;
  }

  /** true (the default): definite DER lengths; false: the indefinite form with end-of-contents. */
  public void setLengthMode(boolean definite) {
    this.definite = definite;
  }

  public int getTag() {
    return tag;
  }

  public byte[] getData() {
    return out != null ? out.toByteArray() : data;
  }

  public int getOffset() {
    return 0;
  }

  public int getLength() {
    return out != null ? out.size() : data.length;
  }

  /** The encoded bytes: the content, wrapped as one element when a tag was set. */
  public byte[] toByteArray() {
    byte[] content = getData();
    if (tag == 0) {
      return content;
    }
    ByteArrayOutputStream result = new ByteArrayOutputStream(content.length + 6);
    result.write(tag);
    if (definite) {
      writeLength(result, content.length);
      result.write(content, 0, content.length);
    } else {
      result.write(0x80);
      result.write(content, 0, content.length);
      result.write(0);
      result.write(0);
    }
    return result.toByteArray();
  }

  /** The identifier octet of the next element, or -1 at the end. */
  public int peekTag() {
    return position < data.length ? data[position] & 0xFF : -1;
  }

  /** Reads the next element and returns a buffer over its content, with its tag. */
  public AsnBuffer readChild() {
    BaseCodec element = new BaseCodec();
    element.readFrom(this);
    return new AsnBuffer(element.flags, element.value);
  }

  /** Checks that all the content has been read. */
  public void finish() {
    if (position != data.length) {
      throw new DecodeException(207, (data.length - position) + " octets left unread after tag 0x"
          + Integer.toHexString(tag));
    }
  }

  private static void writeLength(ByteArrayOutputStream target, int length) {
    if (length < 0x80) {
      target.write(length);
      return;
    }
    int count = 0;
    for (int rest = length; rest != 0; rest >>>= 8) {
      count++;
    }
    target.write(0x80 | count);
    for (int i = count - 1; i >= 0; i--) {
      target.write(length >>> (8 * i));
    }
  }
}
