package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoundationTest {

  @Test
  void bitsWrittenAreReadBack() {
    BitWriter writer = new BitWriter();
    writer.writeBits(5, 3);
    writer.writeBits(0x1ABC, 13);
    writer.writeBits(1, 1);
    writer.writeBits(0x7F, 7);
    writer.flushBits();
    byte[] bytes = new byte[8];
    int n = writer.readBytes(bytes, 0, bytes.length);
    assertEquals(3, n);

    BitReader reader = new BitReader();
    reader.setInput(bytes, 0, n);
    assertEquals(5, reader.readBits(3));
    assertEquals(0x1ABC, reader.readBits(13));
    assertEquals(1, reader.readBits(1));
    assertEquals(0x7F, reader.readBits(7));
    assertEquals(-1, reader.readBits(8));
    DecodeException bad = assertThrows(DecodeException.class, () -> reader.setInput(bytes, 6, 5));
    assertEquals(199, bad.getCode());
  }

  @Test
  void emptyStacksFailWithTheirCode() {
    ObjectStack stack = new ObjectStack();
    stack.push("a");
    stack.push("b");
    assertEquals("b", stack.pop());
    assertEquals("a", stack.peek());
    stack.pop();
    assertEquals(3501, assertThrows(ErrorCodeException.class, stack::pop).getCode());
    assertEquals(3501, assertThrows(DecodeException.class, () -> new ObjectStack2().peek()).getCode());
  }

  @Test
  void schemaRegistryHoldsTheMagentoScripts() {
    SchemaRegistry registry = SchemaRegistry.getDefault();
    String[] expected = {"CUSTOMERADDRESSES.RSD", "CUSTOMERS.RSD", "INVENTORY.RSD", "ORDERADDRESSES.RSD",
        "ORDERCOMMENTS.RSD", "ORDERITEMS.RSD", "ORDERS.RSD", "PRODUCTCATEGORIES.RSD", "PRODUCTIMAGES.RSD",
        "PRODUCTS.RSD", "PRODUCTWEBSITES.RSD", "SYS_CONNECT.RSD", "GETOAUTHACCESSTOKEN.RSB",
        "GETOAUTHAUTHORIZATIONURL.RSB"};
    assertTrue(Arrays.asList(registry.getTableNames()).containsAll(Arrays.asList(expected)));
    assertTrue(registry.hasSchema("customers.rsd"));
    assertTrue(registry.getScript("Customers.rsd").contains("<rsb:info title=\"Customers\""));
    assertFalse(SchemaRegistry.forName("Other").hasSchema("customers.rsd"));
  }

  @Test
  void columnMapDataItemHoldsValuesByCaseInsensitiveName() {
    ColumnInfo item = new ColumnMapDataItem();
    item.putValue("VARIABLE_NAME", "version");
    item.appendValue("Value", "1");
    item.appendValue("value", "2");
    item.appendValue("value", "3");
    item.appendValue("value", "4"); // more values than the item has columns
    item.setValueAt("VALUE", "one", 0);
    assertEquals("version", item.get("variable_name"));
    assertEquals("4", item.getValueAt("value", 3));
    assertEquals("one", item.getValueAt("value", 0));
    assertEquals("2", item.getValueAt("value", 1));
    assertEquals("", item.getFirstValue("missing"));

    ColumnMapDataItem copy = new ColumnMapDataItem();
    copy.copyFrom((Record) item);
    assertEquals("2", copy.getValueAt("VALUE", 1));
    assertThrows(SqlException.class, copy::getValues);
  }

  @Test
  void rc2CbcMatchesTheRfc2268Vector() throws Exception {
    HexFormat hex = HexFormat.of();
    // RFC 2268 section 5: key 3000000000000000, 64 effective bits, plaintext 1000000000000001.
    // With a zero IV the first CBC block is the ECB block of the vector.
    byte[] cipher = RC2Cipher.encryptRc2Cbc(hex.parseHex("1000000000000001"),
        hex.parseHex("3000000000000000"), new byte[8], 64);
    assertEquals(16, cipher.length);
    assertEquals("30649edf9be7d2c2", hex.formatHex(cipher, 0, 8));
  }

  @Test
  void connectionLoggerAppendsToTheFileInItsFolder(@TempDir Path dir) throws Exception {
    File logs = dir.resolve("logs").toFile();
    ConnectionLogger.log("conn1", "opened", 1, logs.getPath(), "driver.log", 2, "UTF-8");
    ConnectionLogger.log("conn1", "too detailed", 3, logs.getPath(), "driver.log", 2, "UTF-8");
    String text = Files.readString(new File(logs, "driver.log").toPath(), StandardCharsets.UTF_8);
    assertTrue(text.matches("\\S+\t1\t\\[Connection: conn1\\]\topened\\R"), text);
  }

  @Test
  void htmlEncodeFormatterEscapesMarkupAndOptionallySpaces() {
    HtmlEncodeFunction f = new HtmlEncodeFunction();
    assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", f.evaluate("a <b> & \"c\"", null));
    assertEquals("a&nbsp;b", f.evaluate("a b", new String[] {"True"}));
    assertEquals("", f.evaluate(null, null));
  }

  @Test
  void regexPatternKeepsEveryFlag() {
    assertTrue(new RegexPattern("abc", RegexPattern.FLAG_CASE_INSENSITIVE).matches("ABC"));
    RegexPattern lines = new RegexPattern("^b.c$", RegexPattern.FLAG_DOTALL | RegexPattern.FLAG_MULTILINE);
    assertTrue(lines.matcher("a\nb\nc\nd").find());
  }

  @Test
  void resourceRegistryMapsTablesToTheirApiPaths() {
    ResourceRegistry.Resource customers = ResourceRegistry.fromName("Customers");
    assertArrayEquals(new String[] {"customers/{entity_id}", "customers"},
        ResourceRegistry.getPaths(customers, "select"));
    assertArrayEquals(new String[] {"customers"}, ResourceRegistry.getPaths(customers, "INSERT"));
    assertNull(ResourceRegistry.fromName("Nothing"));
  }

  @Test
  void dotStuffedReaderDoublesLeadingDots(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("msg.txt");
    Files.writeString(file, ".a\nb.\n..c\n");
    try (DotStuffedFileReader reader = new DotStuffedFileReader(file.toString())) {
      byte[] buf = new byte[64];
      StringBuilder sb = new StringBuilder();
      int n;
      while ((n = reader.read(buf, 0, buf.length)) > 0) {
        sb.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
      }
      assertEquals("..a\nb.\n...c\n", sb.toString());
    }
  }

  @Test
  void dotStuffedReaderFillsFromTheOffset(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("msg.txt");
    Files.writeString(file, ".a\nb\n");
    try (DotStuffedFileReader reader = new DotStuffedFileReader(file.toString())) {
      byte[] buf = "0123456789abcd".getBytes(StandardCharsets.US_ASCII);
      assertEquals(6, reader.read(buf, 4, 10));
      assertEquals("0123..a\nb\nabcd", new String(buf, StandardCharsets.US_ASCII));
    }
  }

  @Test
  void utf8IsNormalizedToBase64() {
    assertEquals("aMOpbGxv", StringUtils.normalizeUtf8("h\u00e9llo"));
    assertEquals("", StringUtils.encodeBase64(new byte[0]));
  }

  @Test
  void errorMessagesFormatAndCreateSqlErrors() {
    assertEquals("Table Foo is not found", Messages.format(ErrorMessages.TABLE_NOT_FOUND, "Foo"));
    assertEquals("", ErrorMessages.format(ErrorMessages.COLUMN_REQUIRED, "Id"));
    SqlException e = ErrorMessages.createException("SqlException", "Operator {0} not supported {1}", "~", "here");
    assertEquals("Operator ~ not supported here", e.getMessage());
  }
}
