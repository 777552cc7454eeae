package ZalroRio;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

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
    writeArc(content, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
    for (int i = 2; i < arcs.length; i++) {
      writeArc(content, new BigInteger(arcs[i]));
    }
    value = content.toByteArray();
    super.writeTo(out);
  }

  @Override
  protected int decodeContent(byte[] data, int offset) {
    int end = super.decodeContent(data, offset);
    if (complete) {
      StringBuilder dotted = new StringBuilder();
      BigInteger arc = BigInteger.ZERO;
      for (byte b : value) {
        arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
        if ((b & 0x80) != 0) {
          continue;
        }
        if (dotted.length() == 0) {
          BigInteger first = arc.divide(BigInteger.valueOf(40)).min(BigInteger.TWO);
          dotted.append(first).append('.').append(arc.subtract(first.multiply(BigInteger.valueOf(40))));
        } else {
          dotted.append('.').append(arc);
        }
        arc = BigInteger.ZERO;
      }
      oid = dotted.toString();
    }
    return end;
  }

  private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
    int shift = 0;
    while (arc.shiftRight(shift + 7).signum() != 0) {
      shift += 7;
    }
    for (; shift > 0; shift -= 7) {
      out.write(arc.shiftRight(shift).intValue() & 0x7F | 0x80);
    }
    out.write(arc.intValue() & 0x7F);
  }
}
