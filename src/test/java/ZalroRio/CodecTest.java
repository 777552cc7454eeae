package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;

class CodecTest {
  private static final byte[] DATA = "codec line, codec line, codec line\n".repeat(40).getBytes(StandardCharsets.US_ASCII);

  private static byte[] inflateRaw(byte[] deflated) throws Exception {
    return new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes();
  }

  @Test
  void gzipWithNameAndCommentReadsBack() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GzipStreamWriter gz = new GzipStreamWriter(out);
    gz.setFileName("data.txt");
    gz.setComment("notes");
    gz.setTimestampMillis(1700000000000L);
    gz.write(DATA, 0, 10);
    gz.write(DATA[10]);
    gz.write(java.util.Arrays.copyOfRange(DATA, 11, DATA.length));
    gz.close();
    byte[] file = out.toByteArray();
    assertEquals(0x18, file[3]);
    assertEquals(1700000000, (file[4] & 0xff) | (file[5] & 0xff) << 8 | (file[6] & 0xff) << 16 | (file[7] & 0xff) << 24);
    assertEquals("data.txt\0notes\0", new String(file, 10, 15, StandardCharsets.ISO_8859_1));
    assertArrayEquals(DATA, new GZIPInputStream(new ByteArrayInputStream(file)).readAllBytes());
  }

  @Test
  void packetsOfOneStreamDecompressBack() {
    CompressionCodec sender = new CompressionCodec();
    CompressionCodec receiver = new CompressionCodec();
    for (String packet : new String[] {"", "first packet", "", "x".repeat(5000)}) {
      byte[] z = sender.compress(packet.getBytes(StandardCharsets.US_ASCII));
      assertEquals(packet, new String(receiver.decompress(z, 0, z.length), StandardCharsets.US_ASCII));
    }
    sender.close();
    receiver.close();
  }

  @Test
  void inflatingReaderTakesChunksAndReportsCorruption() throws Exception {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    try (DeflaterOutputStream d = new DeflaterOutputStream(raw, new Deflater(9, true))) {
      d.write(DATA);
    }
    byte[] z = raw.toByteArray();
    InflatingReader reader = new InflatingReader();
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    for (int i = 0; i < z.length; i += 5)
      got.write(reader.decode(z, i, Math.min(5, z.length - i)));
    got.write(reader.end());
    assertArrayEquals(DATA, got.toByteArray());

    InflatingReader corrupt = new InflatingReader();
    ErrorCodeException e = assertThrows(ErrorCodeException.class, () -> corrupt.decode(new byte[] {(byte) 0xff, 1, 2}, 0, 3));
    assertEquals(104, e.getCode());
  }

  @Test
  void encodingOutputStreamDeflatesBack() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EncodingOutputStream enc = new EncodingOutputStream(out);
    enc.write(DATA);
    enc.writeByte('!');
    enc.flush();
    enc.close();
    assertEquals(new String(DATA) + "!", new String(inflateRaw(out.toByteArray())));
  }

  @Test
  void encodingStreamPumpsToItsSink() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EncodingStream stream = new EncodingStream(16);
    stream.setSink(out::write);
    stream.write(DATA, 0, 7);
    stream.write(DATA, 7, DATA.length - 7);
    stream.close();
    assertEquals(out.size(), stream.getBytesProcessed());
    Inflater inflater = new Inflater(true);
    inflater.setInput(out.toByteArray());
    byte[] back = new byte[DATA.length + 1];
    assertEquals(DATA.length, inflater.inflate(back));
  }

  @Test
  void deflateStreamIsFinishedAndGzipHeaderComesBeforeAnEarlyFlush() throws Exception {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    EncodingStream stream = new EncodingStream(16);
    stream.setSink(raw::write);
    stream.write(DATA, 0, DATA.length);
    stream.close();
    Inflater inflater = new Inflater(true);
    inflater.setInput(raw.toByteArray());
    assertEquals(DATA.length, inflater.inflate(new byte[DATA.length + 1]));
    assertTrue(inflater.finished(), "the last deflate block is marked final");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GzipStreamWriter gz = new GzipStreamWriter(out);
    gz.flush();
    gz.write(DATA);
    gz.close();
    assertArrayEquals(DATA, new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
  }

  @Test
  void codecFacadeEncodesAndDecodesBack() {
    StringBuilder status = new StringBuilder();
    CodecFacade facade = new CodecFacade((code, msg) -> status.append(msg));
    facade.setText("h\u00e9llo");
    facade.beginEncode();
    facade.endEncode();
    assertEquals("aMOpbGxv", facade.getContentString());
    assertEquals("Encoded 6 bytes.", status.toString());

    CodecFacade lines = new CodecFacade();
    lines.setContentFlag(true);
    lines.beginEncode();
    lines.readFromStream(new ByteArrayInputStream(DATA));
    lines.endEncode();
    assertTrue(lines.getContentString().contains("\r\n"));
    lines.beginDecode();
    lines.endDecode();
    assertArrayEquals(DATA, lines.getBytes());
  }

  @Test
  void tarEntryCloneKeepsTheMemberFields() throws Exception {
    TarEntry entry = new TarEntry();
    entry.setFilePath("docs/a.txt");
    entry.setPrefix("root");
    entry.setLinkName("b.txt");
    entry.setUserName("bob");
    entry.setGroupName("staff");
    entry.setGroupId(20);
    entry.setPermissions("755");
    entry.setSize(12);
    entry.setLength(12);
    TarEntry copy = (TarEntry) entry.clone();
    assertEquals(12, copy.getLength());
    entry.setLastModified(1700000000L);
    copy = (TarEntry) entry.clone();
    assertEquals("docs/a.txt|b.txt|bob|staff|20|755|12|1700000000", copy.getFilePath() + "|" + copy.getLinkName() + "|"
        + copy.getUserName() + "|" + copy.getGroupName() + "|" + copy.getGroupId() + "|" + copy.getPermissions() + "|"
        + copy.getSize() + "|" + copy.getLastModified());
    assertArrayEquals("0100755\0".getBytes(StandardCharsets.US_ASCII), copy.getHeaderBytes());
    assertEquals(129, assertThrows(CodecException.class, () -> entry.setPermissions("78")).getCode());
  }
}
