package ZalroRio;

import java.io.ByteArrayOutputStream;

/**
 * An OBJECT IDENTIFIER element (tag 6), its value held in dotted form in {@code oid}.
 */
class OidElement extends BaseCodec {
  String oid;

  public OidElement() {
    tag = 6;
  }

  @Override
  public void writeTo(AsnBuffer out) {
    String[] arcs = oid.split("\\.");
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    writeArc(content, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
    for (int i = 2; i < arcs.length; i++) {
      writeArc(content, Long.parseLong(arcs[i]));
    }
    value = content.toByteArray();
    super.writeTo(out);
  }

  @Override
  protected int decodeContent(byte[] data, int offset) {
    int end = super.decodeContent(data, offset);
    if (complete) {
      StringBuilder dotted = new StringBuilder();
      long arc = 0;
      for (byte b : value) {
        arc = (arc << 7) | (b & 0x7F);
        if ((b & 0x80) != 0) {
          continue;
        }
        if (dotted.length() == 0) {
          long first = Math.min(arc / 40, 2);
          dotted.append(first).append('.').append(arc - first * 40);
        } else {
          dotted.append('.').append(arc);
        }
        arc = 0;
      }
      oid = dotted.toString();
    }
    return end;
  }

  private static void writeArc(ByteArrayOutputStream out, long arc) {
    int shift = 0;
    while (shift < 63 && (arc >>> (shift + 7)) != 0) {
      shift += 7;
    }
    for (; shift > 0; shift -= 7) {
      out.write((int) ((arc >>> shift) & 0x7F) | 0x80);
    }
    out.write((int) (arc & 0x7F));
  }
}
