package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

  @Test
  void csvIsParsedFilteredAndSorted() {
    String csv = "Name,City,Age\n\"Smith, John\",\"New \"\"York\"\"\",42\nAnn,\"Rome\nItaly\",9\nBob,Oslo\nCara,Paris,35\n";
    CsvParser p = new CsvParser(csv, ",", "\n", true);
    assertEquals(Arrays.asList("name", "city", "age"), p.getHeaders());
    Vector rows = p.readAll();
    assertEquals(Arrays.asList("Smith, John", "New \"York\"", "42"), rows.get(1));
    assertEquals("Rome\nItaly", ((Vector) rows.get(2)).get(1));
    assertEquals(Arrays.asList("Bob", "Oslo", null), rows.get(3)); // the ragged row is padded

    p.getFilters().add(new RowFilter(p.columnIndex("AGE"), ">", "20"));
    p.getSortKeys().add(new SortKey(p.columnIndex("age"), true));
    Vector filtered = p.readAll();
    assertEquals(3, filtered.size()); // header, Cara 35, Smith 42: numeric order; Bob's missing age matches nothing
    assertEquals("Cara", ((Vector) filtered.get(1)).get(0));
    assertEquals("Smith, John", ((Vector) filtered.get(2)).get(0));

    CacheException e = assertThrows(CacheException.class, () -> p.columnIndex("zip"));
    assertEquals("The column 'zip' does not exist.", e.getMessage());

    CsvParser multi = new CsvParser("a||b##1||2##x", "||", "##", false);
    assertEquals(Arrays.asList("c1", "c2"), multi.getHeaders());
    Vector page = multi.readRows(2, 1);
    assertEquals(Arrays.asList("x", null), page.get(0));

    CsvParser twoRows = new CsvParser("b,2\na,1", ",", "\n", false); // no header: both rows are sorted
    twoRows.getSortKeys().add(new SortKey(0, true));
    assertEquals(Arrays.asList("a", "1"), twoRows.readAll().get(0));
  }

  @Test
  void dataTypesOfSampleColumnsAreDetected() {
    Locale saved = Locale.getDefault();
    Locale.setDefault(Locale.US);
    try {
      String[][] columns = {{"42", "-7", "1000"}, {"3.14", "2", "-0.5"}, {"2020-01-05", "12/31/2019", "2021-03-01 10:30:00"},
          {"true", "FALSE", "t"}, {"hello", "42", "x-y"}};
      String[] expected = {"integer", "double", "datetime", "boolean", "string"};
      for (int c = 0; c < columns.length; c++) {
        DataTypeDetector detector = new DataTypeDetector(columns[c][0]);
        for (String value : columns[c]) {
          detector.detectType(value);
        }
        assertEquals(expected[c], detector.getTypeName(), String.join(",", columns[c]));
      }
      assertEquals("unknown", new DataTypeDetector("").detectType(""));
      assertEquals("currency", new DataTypeDetector("$5.00").detectType("$5.00"));
      DataTypeDetector withFormat = new DataTypeDetector("05.01.2020");
      withFormat.setFormats(new String[] {"dd.MM.yyyy"});
      assertEquals("datetime", withFormat.detectType("05.01.2020"));
    } finally {
      Locale.setDefault(saved);
    }
  }

  @Test
  void xmlTreeIsBuiltAndNavigated() {
    XmlElement root = new XmlElement(null, "root", 0);
    XmlElement b1 = new XmlElement(root, "b", 0);
    b1.setText("one");
    root.addChild(b1);
    root.addChild(new XmlElement(root, "c", 1));
    XmlElement b2 = new XmlElement(root, "b", 2);
    b2.setText("two");
    root.addChild(b2);
    XmlElement d = new XmlElement(b2, "d", 0);
    d.setText("deep");
    b2.addChild(d);

    assertEquals("deep", root.navigate(new StringTokenizer("root/b[2]/d", "/"), true, false).getText());
    assertEquals("/root/b/d", d.getPath());
    assertEquals("one", root.navigate(new StringTokenizer("b[last()-1]", "/"), false, false).getText());
    assertEquals("one", root.navigate(new StringTokenizer("B[0]", "/"), false, true).getText());
    assertSame(root, root.navigate(new StringTokenizer("b[2]/d/../..", "/"), false, false));
    assertNull(root.navigate(new StringTokenizer("c[2]", "/"), false, false));
    assertNull(root.navigate(new StringTokenizer("x/y", "/"), false, false));
    assertEquals(3, root.getChildren().size());
  }

  @Test
  void rssChannelIsWrittenAndReadBack() {
    RssChannel channel = new RssChannel("News", "Latest & greatest");
    channel.setCategory("Tech");
    channel.setCategoryDomain("dmoz");
    channel.setImageUrl("http://127.0.0.1/logo.png");
    channel.setImageTitle("Logo");
    channel.setImageLink("http://127.0.0.1/");
    XmlElement2 item = new XmlElement2("item", "");
    item.setValue("title", "First <post>");
    item.setValue("guid@isPermaLink", "false");
    channel.add(item);

    StringBuffer sb = new StringBuffer("<rss version=\"2.0\">\r\n");
    channel.writeOpenTag(sb);
    channel.writeBody(sb);
    channel.writeImage(sb);
    channel.writeCloseTag(sb);
    String xml = sb.append("</rss>").toString();
    assertTrue(xml.contains("<description>Latest &amp; greatest</description>\r\n"), xml);
    assertTrue(xml.contains("<category domain=\"dmoz\">Tech</category>\r\n"), xml);
    assertTrue(xml.contains("<item>\r\n<title>First &lt;post&gt;</title>\r\n<guid isPermaLink=\"false\"/>\r\n</item>\r\n"), xml);
    assertTrue(xml.contains("<image>\r\n<title>Logo</title>\r\n<url>http://127.0.0.1/logo.png</url>\r\n"), xml);

    XmlEntityCodec codec = new XmlEntityCodec(xml);
    RssChannel back = new RssChannel();
    back.clear();
    for (XmlNode n = codec.parse().getFirstChild().getFirstChild(); n != null; n = n.getNextSibling()) {
      XmlNode first = n.getName().equals("image") ? n.getFirstChild() : n;
      for (XmlNode m = first; m != null; m = m == n ? null : m.getNextSibling()) {
        back.add(new XmlElement2(codec, m, m.getName().equals("item")));
      }
    }
    assertEquals("News", back.getTitle());
    assertEquals("Latest & greatest", back.getDescription());
    assertEquals("dmoz", back.getCategoryDomain());
    assertEquals("http://127.0.0.1/logo.png", back.getImageUrl());
    assertEquals("IP*Works! Version 8.0 RSS Component", back.getGenerator());
    assertTrue(back.findChild("item").getContent().contains("<title>First &lt;post&gt;</title>"));
  }

  @Test
  void indexedChildNamesCountOnlyElementsOfThatName() {
    XmlElement2 item = new XmlElement2("item", "");
    item.setValue("category", "a");
    item.setValue("title", "t");
    assertEquals("", item.getValue("category[1]"));
    item.add(new XmlElement2("category", "b"));
    assertEquals("b", item.getValue("category[1]"));
  }

  @Test
  void rssImageAndTextInputValuesAreEscaped() throws Exception {
    RssChannel channel = new RssChannel("News", "All");
    channel.setImageUrl("http://x/i.png?w=10&h=20");
    channel.setImageTitle("Logo");
    channel.setImageLink("http://x/");
    channel.setImageDescription("Find <things>");
    for (String name : new String[] {"title", "description", "name", "link"}) {
      channel.setValue("textInput/" + name, "Find <things> & " + name);
    }
    StringBuffer sb = new StringBuffer("<rss version=\"2.0\">\r\n");
    channel.writeOpenTag(sb);
    channel.writeImage(sb);
    channel.writeTextInput(sb);
    channel.writeCloseTag(sb);
    org.w3c.dom.Document feed = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(sb.append("</rss>").toString().getBytes(StandardCharsets.UTF_8)));
    javax.xml.xpath.XPath path = javax.xml.xpath.XPathFactory.newInstance().newXPath();
    assertEquals("http://x/i.png?w=10&h=20", path.evaluate("/rss/channel/image/url", feed));
    assertEquals("Find <things>", path.evaluate("/rss/channel/image/description", feed));
    assertEquals("Find <things> & name", path.evaluate("/rss/channel/textinput/name", feed));
    assertEquals("Find <things> & title", path.evaluate("/rss/channel/textinput/title", feed));
  }

  @Test
  void signatureElementsAreFoundWithTheirNamespaces() {
    String ds = "http://www.w3.org/2000/09/xmldsig#";
    SignatureFinder finder = new SignatureFinder();
    finder.load("<doc xmlns=\"urn:d\" xmlns:a=\"urn:a\"><ds:Signature xmlns:ds=\"" + ds + "\"><ds:SignedInfo a:k=\"1 &amp; 2\"/>"
        + "</ds:Signature><Signature xmlns=\"" + ds + "\"><SignatureValue>AA==</SignatureValue></Signature>"
        + "<ds:Signature xmlns:ds=\"urn:other\"/></doc>");
    StringList found = new StringList();
    finder.findSignatureElements(found);
    assertEquals(Arrays.asList(
        "<ds:Signature xmlns=\"urn:d\" xmlns:a=\"urn:a\" xmlns:ds=\"" + ds + "\"><ds:SignedInfo a:k=\"1 &amp; 2\"></ds:SignedInfo></ds:Signature>",
        "<Signature xmlns=\"" + ds + "\" xmlns:a=\"urn:a\"><SignatureValue>AA==</SignatureValue></Signature>"), found);
  }

  @Test
  void fileIsReadThroughLocalFileProvider(@TempDir Path dir) throws IOException {
    Path file = dir.resolve("data.bin");
    Files.write(file, "hello world".getBytes(StandardCharsets.US_ASCII));
    LocalFileProvider provider = new LocalFileProvider();
    try (RandomAccessFile raf = provider.openFileAt(file.toString(), 5)) {
      assertEquals(5, raf.getFilePointer());
      assertEquals(5, raf.length());
      raf.seek(0);
      byte[] head = new byte[5];
      raf.readFully(head);
      assertEquals("hello", new String(head, StandardCharsets.US_ASCII));
    }
    try (RandomAccessFile raf = provider.openFileAt(file.toString(), 0)) {
      assertEquals(0, raf.length());
    }
    assertFalse(provider.createTempFileIn(dir.toString()).exists());
  }

  @Test
  void streamIsReadThroughResilientReader() throws IOException {
    ResilientReader[] registered = new ResilientReader[1];
    InputStream timesOutOnce = new InputStream() {
      private final InputStream data = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nA: b\r\n\r\nbody".getBytes(StandardCharsets.US_ASCII));
      private boolean failed;

      @Override
      public int read() throws IOException {
        return data.read();
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (!failed) {
          failed = true;
          throw new SocketTimeoutException("slow");
        }
        return data.read(b, off, Math.min(len, 7));
      }
    };
    ResilientReader reader = new ResilientReader(timesOutOnce, r -> registered[0] = r, 16, 64, true);
    assertSame(reader, registered[0]);
    reader.fillQuietly();
    assertEquals(7, reader.available());
    assertEquals("HTTP/1.1 200 OK", reader.readLine());
    assertEquals("A: b", reader.readLine());
    assertEquals("", reader.readLine());
    assertEquals("body", new String(reader.readAllBytes(), StandardCharsets.US_ASCII));

    InputStream broken = new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("reset");
      }
    };
    ResilientReader quiet = new ResilientReader(broken, r -> { }, 8, 8, false);
    quiet.fillQuietly();
    assertEquals(0, quiet.available());
  }

  @Test
  void endpointsAndNameValuePairsAreFormatted() throws CloneNotSupportedException {
    Endpoint endpoint = new Endpoint("127.0.0.1", "/api", 8080, "a=1");
    Endpoint copy = (Endpoint) endpoint.clone();
    endpoint.reset();
    assertEquals("/", endpoint.getPath());
    assertNull(endpoint.getHost());
    assertEquals(Arrays.asList("127.0.0.1", "/api", 8080, "a=1"),
        Arrays.asList(copy.getHost(), copy.getPath(), copy.getPort(), copy.getQuery()));

    Vector pairs = NameValuePair.parse("text/plain; charset=\"utf-8\"; b=\"x;y\"; name*=utf-8'en'na%C3%AFve%20file.txt;"
        + " title*0*=us-ascii''Part%20one; title*1=\" and two\"");
    assertEquals("[charset=\"utf-8\", b=\"x;y\", name=\"naïve file.txt\", title=\"Part one and two\"]", pairs.toString());
    assertEquals("x;y", NameValuePair.valueOf(pairs, "B"));
    assertFalse(NameValuePair.containsName(pairs, "text/plain"));
  }

  @Test
  void valuesNodesAndLoadersDoAsTheirCodeSays() throws Exception {
    BinaryStringValue binary = new BinaryStringValue();
    binary.setBytes(new byte[] {0x0A, (byte) 0xFF});
    assertEquals("2, 0A, FF", binary.toString());

    StringValueNode node = new StringValueNode();
    node.setText("abc");
    assertEquals("abc", node.getText());

    List<Object> stream = new ArrayList<>();
    ValueStream values = new ValueStream() {
      public void writeString(String value, int type) {
        stream.add(value);
        stream.add(type);
      }

      public String readString() {
        return (String) stream.remove(0);
      }

      public int readType() {
        return (Integer) stream.remove(0);
      }
    };
    TextValue text = new TextValue();
    text.set("hi");
    text.writeTo(values);
    TextValue read = new TextValue();
    read.readFrom(values);
    assertEquals("hi", read.get());
    stream.add("x");
    stream.add(7);
    assertThrows(ErrorCodeException.class, () -> read.readFrom(values));

    ClassLoader loader = ClassLoaderCache.get("ZalroRio.SortKey");
    assertSame(loader, ClassLoaderCache.get("ZalroRio.SortKey"));
    Class<?> own = loader.loadClass("ZalroRio.SortKey");
    assertNotSame(SortKey.class, own);
    assertSame(String.class, loader.loadClass("java.lang.String"));
    assertThrows(IOException.class, () -> ClassLoaderCache.get("ZalroRio.NoSuchClass"));
  }

  @Test
  void itemsRoundTripThroughEachDataFormat() {
    List<Map<String, String>> items = new ArrayList<>();
    Map<String, String> first = new LinkedHashMap<>();
    first.put("title", "A & \"B\", c; d");
    first.put("link", "http://127.0.0.1/a");
    items.add(first);
    items.add(new LinkedHashMap<>(Map.of("title", "Second\nline")));
    for (String name : new String[] {"xml", "JSON", "rss", "atom", "vcard"}) {
      Map<String, String> settings = new HashMap<>(Map.of("format", name, "title", "Feed"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataFormat.fromContext(context(settings, items)).write(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      List<Map<String, String>> back = new ArrayList<>();
      DataFormat.fromContext(context(settings, back))
          .read(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8));
      assertEquals(items, back, name + ":\n" + out.toString(StandardCharsets.UTF_8));
    }
    // a DOCTYPE naming a DTD that is not at hand: the items are read without it
    List<Map<String, String>> back = new ArrayList<>();
    DataFormat.fromContext(context(Map.of("format", "xml"), back)).read(new InputStreamReader(new ByteArrayInputStream(
        "<!DOCTYPE items SYSTEM \"items.dtd\"><items><item><title>A</title></item></items>".getBytes(StandardCharsets.UTF_8)),
        StandardCharsets.UTF_8));
    assertEquals(List.of(Map.of("title", "A")), back);
    CacheException e = assertThrows(CacheException.class, () -> DataFormat.fromContext(context(Map.of("format", "csv"), items)));
    assertEquals("rsb:format", e.getSource());
  }

  @Test
  void eachFormatFromTheFactoryKeepsItsOwnContext() {
    List<Map<String, String>> first = List.of(Map.of("title", "first"));
    List<Map<String, String>> second = List.of(Map.of("title", "second"));
    DataFormat writer = DataFormat.fromContext(context(Map.of("format", "json"), first));
    DataFormat.fromContext(context(Map.of("format", "json"), second));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writer.write(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    List<Map<String, String>> back = new ArrayList<>();
    DataFormat.fromContext(context(Map.of("format", "json"), back))
        .read(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8));
    assertEquals(first, back);
  }

  @Test
  void schemaAttributesResolveOtherAttributesAndTablePaths() {
    AttributeUtil.clearRegistry();
    ColumnMapDataItem schema = new ColumnMapDataItem();
    schema.putValue("TablePathOrders", "orders;customers/{customerid}/orders/{orderid};customers/{customerid}/orders");
    schema.putValue("statusotherattrs", "open=O;closed=C");
    AttributeUtil.register(schema, "Orders");
    assertEquals("C", AttributeUtil.getOtherAttribute("status", "Orders", null, "closed"));
    ArrayList<AttributeUtil.ColumnAttribute> columns = new ArrayList<>(List.of(new AttributeUtil.ColumnAttribute("CustomerId", "7")));
    assertEquals("/api/customers/7/orders", AttributeUtil.buildTablePath("Orders", "orders", columns, "/api/"));
    assertTrue(columns.isEmpty()); // the columns a path used are taken from the list
    columns.add(new AttributeUtil.ColumnAttribute("CustomerId", "7"));
    columns.add(new AttributeUtil.ColumnAttribute("OrderId", "9"));
    assertEquals("/api/customers/7/orders/9", AttributeUtil.buildTablePath("Orders", "orders", columns, "/api/"));
  }

  @Test
  void theColumnAfterAResolvedPlaceholderIsStillChecked() {
    AttributeUtil.clearRegistry();
    ColumnMapDataItem schema = new ColumnMapDataItem();
    schema.putValue("TablePathOrders", "orders;customers/{customerid}/orders/{orderid};customers/{customerid}/orders");
    AttributeUtil.register(schema, "Orders");
    ArrayList<AttributeUtil.ColumnAttribute> columns = new ArrayList<>(List.of(new AttributeUtil.ColumnAttribute("Status", "open"),
        new AttributeUtil.ColumnAttribute("CustomerId", "7"), new AttributeUtil.ColumnAttribute("OrderId", "9")));
    assertEquals("/api/customers/7/orders/9", AttributeUtil.buildTablePath("Orders", "orders", columns, "/api/"));
  }

  private static ExecutionContext context(Map<String, String> settings, List<Map<String, String>> items) {
    return new ExecutionContext() {
      public String getValue(String name) {
        return settings.get(name);
      }

      public List<Map<String, String>> getItems() {
        return items;
      }
    };
  }
}
