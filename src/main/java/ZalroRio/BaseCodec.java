package ZalroRio;

import java.util.Arrays;

/**
 * The ASN.1 element base: one element (identifier octet, length, content) with its DER
 * encoding and its incremental BER/DER decoder.
 *
 * Used as it is, it is the ANY element: it decodes whatever element comes and keeps its
 * content in {@code value}, and writes it back unchanged. Subclasses are the typed and the
 * constructed elements.
 *
 * Encoding: {@link #writeTo(AsnBuffer)} appends the element's DER bytes to a buffer.
 *
 * Decoding comes in two forms. {@link #decode(byte[], int)} reads from an array at an offset
 * and returns the offset reached; it may be called again with a longer array from that offset
 * until {@code complete} is set. It reads the header, hands the content to the hook
 * {@link #decodeContent(byte[], int)}, and the hook ends with {@link #finishDecode(byte[], int)}.
 * {@link #readFrom(AsnBuffer)} reads the whole element at a buffer's cursor.
 *
 * The callers knew it as AsnElement, Asn1Element, BaseField, EncodableElement, BaseFilter,
 * ChunkDecoderBase, AsnRecord, AsnStructure, FrameBase, and as the ANY element (AnyElement,
 * SubField, FieldCodec, BodyCodec, RecordBody, FramePayload...); they now name it BaseCodec.
 */
class BaseCodec {
  /** The identifier octet of this element; 0 takes any (the one read is kept in flags). */
  int tag;
  /** The content octets of a primitive element, or the raw content of an ANY element. */
  byte[] value = new byte[0];
  /** Set when the element has been decoded to its end. */
  boolean complete;
  /** Whether an OPTIONAL element is there (to be written, or found when decoding). */
  boolean present = true;

  /** Decoder state: the header read last, its identifier octet, content length, indefinite form. */
  boolean headerRead;
  int flags;
  int contentLength;
  boolean chunked;

  public void setTag(int tag) {
    this.tag = tag;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isPresent() {
    return present;
  }

  /** Appends this element: identifier, DER length and content. */
  public void writeTo(AsnBuffer out) {
    out.append(tag != 0 ? tag : flags, value, 0, value.length);
  }

  /** Decodes this element from data at offset; returns the offset reached. */
  public int decode(byte[] data, int offset) {
    if (complete) {
      return offset;
    }
    if (!headerRead) {
      int start = readHeader(data, offset);
      if (!headerRead || complete) {
        return offset;
      }
      if (tag != 0 && (flags | 0x20) != (tag | 0x20)) {
        throw new DecodeException(201, "Unexpected tag 0x" + Integer.toHexString(flags)
            + " where 0x" + Integer.toHexString(tag) + " was expected");
      }
      offset = start;
    }
    return decodeContent(data, offset);
  }

  /** The content hook: here the content of a primitive element is taken whole. */
  protected int decodeContent(byte[] data, int offset) {
    if (chunked) {
      throw new DecodeException(202, "Indefinite length is not allowed for tag 0x"
          + Integer.toHexString(flags));
    }
    if (offset + contentLength > data.length) {
      return offset;
    }
    value = Arrays.copyOfRange(data, offset, offset + contentLength);
    return finishDecode(data, offset + contentLength);
  }

  /** Ends the element at offset: skips the end-of-contents octets of the indefinite form. */
  protected int finishDecode(byte[] data, int offset) {
    if (chunked) {
      if (offset + 2 > data.length) {
        return offset;
      }
      if (data[offset] != 0 || data[offset + 1] != 0) {
        throw new DecodeException(203, "End-of-contents octets expected at " + offset);
      }
      offset += 2;
    }
    complete = true;
    return offset;
  }

  /**
   * Reads an identifier octet and length at offset into flags, contentLength and chunked and
   * sets headerRead; returns the offset of the content, or offset itself when the header is
   * not all there. End-of-contents octets (00 00) set complete instead.
   */
  protected int readHeader(byte[] data, int offset) {
    if (offset + 2 > data.length) {
      return offset;
    }
    int id = data[offset] & 0xFF;
    int first = data[offset + 1] & 0xFF;
    if (id == 0 && first == 0) {
      complete = true;
      return offset + 2;
    }
    if ((id & 0x1F) == 0x1F) {
      throw new DecodeException(204, "Multi-octet tags are not supported at " + offset);
    }
    int position = offset + 2;
    int length = 0;
    if (first == 0x80) {
      chunked = true;
    } else if (first < 0x80) {
      chunked = false;
      length = first;
    } else {
      int count = first & 0x7F;
      if (count > 4) {
        throw new DecodeException(205, "Length of " + count + " octets at " + offset);
      }
      if (position + count > data.length) {
        return offset;
      }
      for (int i = 0; i < count; i++) {
        length = (length << 8) | (data[position++] & 0xFF);
      }
      if (length < 0) {
        throw new DecodeException(205, "Length out of range at " + offset);
      }
      chunked = false;
    }
    flags = id;
    contentLength = length;
    headerRead = true;
    return position;
  }

  /** The identifier octet at offset, or -1 past the end. */
  protected int readTag(byte[] data, int offset) {
    return offset < data.length ? data[offset] & 0xFF : -1;
  }

  /** Reads this element, which must be whole, at the buffer's cursor. */
  public void readFrom(AsnBuffer in) {
    int end = decode(in.getData(), in.position);
    if (!complete) {
      throw new DecodeException(206, "Element truncated at " + in.position);
    }
    in.position = end;
  }

  /** Checks that an element opened with AsnBuffer.readChild has this element's tag. */
  protected void verifyTag(AsnBuffer in) {
    if (in.getTag() != tag) {
      throw new DecodeException(201, "Unexpected tag 0x" + Integer.toHexString(in.getTag())
          + " where 0x" + Integer.toHexString(tag) + " was expected");
    }
  }
}
