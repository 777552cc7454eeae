package ZalroRio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The working part of CodecFacade: Base64 (RFC 4648, java.util.Base64) between the plain data (the
 * text, or the same as bytes in UTF-8) and the encoded content (the content string, or the same as
 * ASCII bytes). The content flag breaks the content into lines of 76 characters; the alternate flag
 * uses the URL and file name safe alphabet. Strict decoding rejects characters outside the alphabet;
 * otherwise they (line breaks, spaces) are skipped. The payloads are carried beside the data.
 * beginEncode/beginDecode choose the direction and clear its result; read() adds a stream's bytes to
 * the side being converted; flush() converts what there is so far; endEncode/endDecode convert it and
 * report the status to the handler.
 */
class CodecCore {
  /** While true (the owner setting its defaults) no status is reported. */
  public boolean initializing = false;

  private final CodecHandler handler;
  private boolean strict = false;
  private byte[] bytes = new byte[0];
  private String contentString = "";
  private boolean contentFlag = false;
  private boolean alternateFlag = false;
  private BytePayload payload = new BytePayload();
  private BytePayload alternatePayload = new BytePayload();
  private boolean decoding = false;

  /** owner: the component the core works for; its status goes to the handler. */
  CodecCore(CodecHandler handler, Object owner) {
    this.handler = handler;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public String getText() {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public void setText(String text) {
    this.bytes = text.getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes != null ? bytes : new byte[0];
  }

  public String getContentString() {
    return contentString;
  }

  public void setContentString(String contentString) {
    this.contentString = contentString;
  }

  public byte[] getContentBytes() {
    return contentString.getBytes(StandardCharsets.US_ASCII);
  }

  public boolean isContentFlag() {
    return contentFlag;
  }

  public void setContentFlag(boolean contentFlag) {
    this.contentFlag = contentFlag;
  }

  public boolean isAlternateFlag() {
    return alternateFlag;
  }

  public void setAlternateFlag(boolean alternateFlag) {
    this.alternateFlag = alternateFlag;
  }

  public BytePayload getPayload() {
    return payload;
  }

  public void setPayload(BytePayload payload) {
    this.payload = payload;
  }

  public BytePayload getAlternatePayload() {
    return alternatePayload;
  }

  public void setAlternatePayload(BytePayload alternatePayload) {
    this.alternatePayload = alternatePayload;
  }

  /** The text encoded, or while decoding the text decoded; the core's own data stay as they are. */
  public String convertText(String text) {
    if (decoding)
      return new String(decode(text), StandardCharsets.UTF_8);
    return encode(text.getBytes(StandardCharsets.UTF_8));
  }

  public void beginEncode() {
    decoding = false;
    contentString = "";
  }

  public void endEncode() {
    decoding = false;
    flush();
    report("Encoded " + bytes.length + " bytes.");
  }

  public void beginDecode() {
    decoding = true;
    bytes = new byte[0];
  }

  public void endDecode() {
    decoding = true;
    flush();
    report("Decoded " + bytes.length + " bytes.");
  }

  /** Adds all bytes of the stream to the plain data, or while decoding to the content. */
  public void read(InputStream stream) {
    byte[] read;
    try {
      read = stream.readAllBytes();
    } catch (IOException e) {
      throw new CodecException(104, ErrorCodeException.messageOf(e));
    }
    if (decoding) {
      contentString += new String(read, StandardCharsets.ISO_8859_1);
    } else {
      byte[] joined = java.util.Arrays.copyOf(bytes, bytes.length + read.length);
      System.arraycopy(read, 0, joined, bytes.length, read.length);
      bytes = joined;
    }
  }

  /** Converts what has been given so far. */
  public void flush() {
    if (decoding)
      bytes = decode(contentString);
    else
      contentString = encode(bytes);
  }

  private String encode(byte[] data) {
    String encoded = (alternateFlag ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
    if (!contentFlag)
      return encoded;
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < encoded.length(); i += 76)
      lines.append(i > 0 ? "\r\n" : "").append(encoded, i, Math.min(i + 76, encoded.length()));
    return lines.toString();
  }

  private byte[] decode(String content) {
    if (!strict)
      content = content.replaceAll(alternateFlag ? "[^A-Za-z0-9_=-]" : "[^A-Za-z0-9+/=]", "");
    try {
      return (alternateFlag ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(content);
    } catch (IllegalArgumentException e) {
      throw new CodecException(104, "Invalid encoded data: " + e.getMessage());
    }
  }

  private void report(String message) {
    if (!initializing && handler != null)
      handler.notifyListener(0, message);
  }
}
