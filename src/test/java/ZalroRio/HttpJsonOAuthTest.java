package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpJsonOAuthTest {

  private static HttpServer server;
  private static String base;

  /** The test server: /echo answers with what it got, /status/N answers N with a body. */
  @BeforeAll
  static void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", HttpJsonOAuthTest::echo);
    server.createContext("/status", exchange -> {
      int code = Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length()));
      reply(exchange, code, "application/json", "{\"messages\":{\"error\":[{\"code\":" + code
          + ",\"message\":\"failed with " + code + "\"}]}}");
    });
    server.createContext("/oauth/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      boolean initiate = exchange.getRequestURI().getPath().endsWith("/initiate");
      boolean ok = auth != null && auth.contains("oauth_consumer_key=\"dpf43f3p2l4k3l03\"") && (initiate
          ? auth.contains("oauth_callback=\"http%3A%2F%2Fprinter.example.com%2Fready\"") && !auth.contains("oauth_token=")
          : auth.contains("oauth_token=\"hh5s93j4hdidpola\"") && auth.contains("oauth_verifier=\"hfdp7dh39dks9884\""));
      reply(exchange, ok ? 200 : 401, "application/x-www-form-urlencoded", !ok ? "oauth_problem=signature_invalid"
          : initiate ? "oauth_token=hh5s93j4hdidpola&oauth_token_secret=hdhd0244k9j7ao03&oauth_callback_confirmed=true"
          : "oauth_token=nnch734d00sl2jdk&oauth_token_secret=pfkkdhi9sl3r4s00");
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private static void echo(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    sb.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
    for (String name : new String[] {"Content-Type", "Authorization", "Cookie", "X-Test"}) {
      String value = exchange.getRequestHeaders().getFirst(name);
      if (value != null) {
        sb.append(name).append(": ").append(value).append('\n');
      }
    }
    sb.append('\n').append(body);
    exchange.getResponseHeaders().add("X-Reply", "yes");
    exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/; Secure");
    reply(exchange, exchange.getRequestMethod().equals("POST") ? 201 : 200, "text/plain; charset=utf-8", sb.toString());
  }

  private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static HttpConnector connector(String... settings) {
    RowWrapper config = new RowWrapper(new RowData());
    for (int i = 0; i < settings.length; i += 2) {
      config.appendValue(settings[i], settings[i + 1]);
    }
    return new HttpConnector(config);
  }

  // ------------------------------------------------------------------ HTTP jobs

  @Test
  void getSendsHeadersCookiesAndBasicAuthAndReadsTheReply() {
    HttpConnector http = connector("user", "ann", "password", "secret", "cookie:lang", "en",
        "header:name", "X-Test", "header:value", "1");
    String text = http.get(base + "/echo?q=1");
    assertTrue(text.startsWith("GET /echo?q=1\n"), text);
    assertTrue(text.contains("Authorization: Basic YW5uOnNlY3JldA==\n"), text);
    assertTrue(text.contains("Cookie: lang=en\n"), text);
    assertTrue(text.contains("X-Test: 1\n"), text);
    assertEquals(200, http.getStatusCode());
    assertEquals("HTTP/1.1 200 OK", http.getStatusLine());
    assertEquals("yes", http.getResponseHeaders().get("x-reply"));
    assertEquals("text/plain; charset=utf-8", http.getContentType());
    assertEquals("abc; path=/; secure", http.getResponseCookies().get("session"));
  }

  @Test
  void postSendsAFormAndAJsonBody() {
    HttpConnector form = connector();
    form.addFormField("name", "a b&c");
    String text = form.post(base + "/echo");
    assertEquals(201, form.getStatusCode());
    assertTrue(text.contains("Content-Type: application/x-www-form-urlencoded\n"), text);
    assertTrue(text.endsWith("\nname=a+b%26c"), text);

    HttpConnector json = connector();
    json.setContentType("application/json");
    json.setPostData("{\"sku\":\"x1\"}");
    text = json.post(base + "/echo");
    assertTrue(text.startsWith("POST /echo\nContent-Type: application/json\n"), text);
    assertTrue(text.endsWith("\n{\"sku\":\"x1\"}"), text);
  }

  @Test
  void multipartValuesAreSentAsTheyAre() {
    HttpConnector http = connector();
    http.setPostDataMode("MultipartFormData");
    http.addFormField("note", "a b&c");
    String text = http.post(base + "/echo");
    assertTrue(text.contains("Content-Type: multipart/form-data; boundary="), text);
    assertTrue(text.contains("name=\"note\"\r\n\r\na b&c\r\n--"), text);
    assertTrue(text.endsWith("--"), text);
  }

  @Test
  void putPatchAndDeleteUseTheirMethods() {
    HttpConnector http = connector();
    http.setContentType("application/json");
    http.setPostData("{\"qty\":2}");
    assertTrue(http.put(base + "/echo/1").startsWith("PUT /echo/1\n"));
    assertTrue(http.getResponseText().endsWith("\n{\"qty\":2}"));
    http.setPostData("{\"qty\":3}");
    String patched = http.patch(base + "/echo/1");
    assertTrue(patched.startsWith("PATCH /echo/1\n") && patched.endsWith("\n{\"qty\":3}"), patched);
    String deleted = http.delete(base + "/echo/1");
    assertTrue(deleted.startsWith("DELETE /echo/1\n") && deleted.endsWith("\n\n"), deleted);
    assertEquals(200, http.getStatusCode());
    http.setUrl(base + "/echo/2"); // a method by name, after the DELETE, is sent as that method
    String text = http.request("OPTIONS");
    assertTrue(text.startsWith("OPTIONS /echo/2\n"), text);
  }

  @Test
  void errorStatusesComeBackAsTheConnectorsErrorWithTheBody() {
    for (int code : new int[] {404, 500}) {
      HttpConnector http = connector();
      HttpRequestException error = assertThrows(HttpRequestException.class, () -> http.get(base + "/status/" + code));
      assertEquals(code, error.getStatusCode());
      assertEquals(code, http.getStatusCode());
      assertTrue(error instanceof SqlException);
      String body = new String(error.getBody(), StandardCharsets.UTF_8);
      assertTrue(body.contains("failed with " + code), body);
      assertEquals(body, http.getResponseText());
    }
  }

  @Test
  void unsupportedSchemesAreRefused() {
    HttpConnector ntlm = connector("authscheme", "ntlm", "user", "u", "password", "p");
    HttpRequestException error = assertThrows(HttpRequestException.class, () -> ntlm.get(base + "/echo"));
    assertTrue(error.getMessage().contains("NTLM"), error.getMessage());
    HttpConnector socks = connector("firewall_server", "127.0.0.1", "firewall_port", "1080", "firewall_type", "socks5");
    error = assertThrows(HttpRequestException.class, () -> socks.get(base + "/echo"));
    assertTrue(error.getMessage().contains("SOCKS"), error.getMessage());
    assertThrows(SqlException.class, () -> connector("url", "ftp://127.0.0.1/x"));
  }

  // ------------------------------------------------------------------ JSON jobs

  /** An operation's context (RssCallHelper) whose pushed rows go to the list. */
  private static RssCallHelper context(List<RowData> pushed) {
    ResultStore store = (context, row) -> {
      RowData copy = new RowData();
      copy.assign(row);
      pushed.add(copy);
    };
    return new RssCallHelper(new RssContext(null, new RowData(), new RowData(), store));
  }

  /** Parses with JsonBase through an operation's context and returns the pushed rows. */
  private static List<RowData> rows(String json, String path, String... mapping) {
    List<RowData> pushed = new ArrayList<RowData>();
    JsonBase parser = new JsonBase(context(pushed));
    java.util.Hashtable<String, String> map = new java.util.Hashtable<String, String>();
    for (int i = 0; i < mapping.length; i += 2) {
      map.put(mapping[i], mapping[i + 1]);
    }
    parser.parseWithMappings(json, map, path, true);
    return pushed;
  }

  @Test
  void anItemMadeFromRecordsHoldsTheirValues() throws Exception {
    RssCallHelper ctx = context(new ArrayList<RowData>());
    Record a = ctx.createEmptyItem();
    a.putValue("id", "1");
    Record b = ctx.createEmptyItem();
    b.putValue("id", "2");
    b.putValue("name", "B");
    Record item = ctx.createItemFromArray(new Record[] {a, null, b});
    assertEquals(2, item.countValues("id"));
    assertEquals("2", item.getValueAt("id", 1));
    assertEquals("B", item.getFirstValue("name"));
  }

  @Test
  void jsonArrayOfObjectsBecomesRowsWithMappedColumns() {
    List<RowData> rows = rows("[{\"entity_id\":\"1\",\"name\":\"A \\\"x\\\"\",\"qty\":2,\"gone\":null},"
        + "{\"entity_id\":\"2\",\"name\":\"B\",\"qty\":3.5}]", "/json", "/json/entity_id", "EntityId");
    assertEquals(2, rows.size());
    assertEquals("1", rows.get(0).getValue("EntityId"));
    assertEquals("A \"x\"", rows.get(0).getValue("name"));
    assertEquals("2", rows.get(0).getValue("qty"));
    assertEquals("", rows.get(0).getValue("gone"));
    assertEquals("2", rows.get(1).getValue("EntityId"));
    assertEquals("3.5", rows.get(1).getValue("qty"));
    assertEquals(0, rows.get(1).getCount("entity_id"));
  }

  @Test
  void jsonObjectOfObjectsBecomesRows() {
    List<RowData> rows = rows("{\"7\":{\"sku\":\"a\",\"price\":\"1.00\"},\"9\":{\"sku\":\"b\",\"price\":\"2.00\"}}",
        "/json/*", "/json/*/sku", "Sku");
    assertEquals(2, rows.size());
    assertEquals("a", rows.get(0).getValue("Sku"));
    assertEquals("1.00", rows.get(0).getValue("price"));
    assertEquals("b", rows.get(1).getValue("Sku"));
  }

  @Test
  void nestedPathsSelectTheRowsAndMalformedJsonFails() {
    List<RowData> rows = rows("{\"total\":2,\"items\":{\"a\":{\"id\":1,\"tags\":[\"x\",\"y\"]},\"b\":{\"id\":2}}}", "/json/items/*");
    assertEquals(2, rows.size());
    assertEquals("1", rows.get(0).getValue("id"));
    assertEquals("2", rows.get(1).getValue("id"));
    assertEquals(0, rows.get(0).getCount("total"));
    SqlException bad = assertThrows(SqlException.class, () -> rows("[{\"id\":1},{\"id\":}]", "/json"));
    assertTrue(bad.getMessage().startsWith("Invalid JSON"), bad.getMessage());
  }

  // ------------------------------------------------------------------ OAuth jobs

  @Test
  void signedRequestCarriesTheSignatureOfTheRfc5849Example() {
    // RFC 5849 section 3.1/3.4.1.1: client 9djdj82h48djs9d2/j49sk3j29djd, token kkk9d7dh3k39sjv7/dh893hdasih9
    RssCallHelper ctx = context(new ArrayList<RowData>());
    ctx.getInputItem().putValue("client_id", "9djdj82h48djs9d2");
    ctx.getInputItem().putValue("client_secret", "j49sk3j29djd");
    ctx.getInputItem().putValue("token", "kkk9d7dh3k39sjv7");
    ctx.getInputItem().putValue("token_secret", "dh893hdasih9");
    ctx.getInputItem().putValue("sign_method", "HMAC-SHA1");
    ctx.getInputItem().putValue("post_data", "c2&a3=2+q");
    OAuthSettings settings = OAuthSupport.getSettings(ctx);
    settings.setNonce("7d8f3e4a");
    String example = "http://example.com/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b";
    String header = OAuthSigner.sign(settings, "POST", example, 137131201L);

    List<String[]> oauth = new ArrayList<String[]>();
    for (String pair : header.substring("OAuth ".length()).split(",")) {
      String[] nv = pair.split("=", 2);
      oauth.add(new String[] {nv[0], java.net.URLDecoder.decode(nv[1].replace("\"", ""), StandardCharsets.UTF_8)});
    }
    assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D%253D%25253D"
        + "%26c%2540%3D%26c2%3D%26oauth_consumer_key%3D9djdj82h48djs9d2%26oauth_nonce%3D7d8f3e4a"
        + "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D137131201%26oauth_token%3Dkkk9d7dh3k39sjv7",
        OAuthSigner.baseString("POST", example, oauth, "c2&a3=2+q"));

    // the request carries it; the signature is HMAC-SHA1 of that base string (RFC erratum 2550's value)
    HttpConnector http = connector();
    http.setAuthorization(header);
    String text = http.get(base + "/echo");
    assertTrue(text.contains("Authorization: OAuth oauth_consumer_key=\"9djdj82h48djs9d2\",oauth_token=\"kkk9d7dh3k39sjv7\","
        + "oauth_signature_method=\"HMAC-SHA1\",oauth_timestamp=\"137131201\",oauth_nonce=\"7d8f3e4a\","
        + "oauth_signature=\"r6%2FTJjbCOr97%2F%2BUU0NsvSne7s5g%3D\"\n"), text);
  }

  @Test
  void tokenRequestsFetchTheTemporaryAndTheTokenCredentials() {
    // RFC 5849 section 1.2's printer/photos exchange against the local server
    RssCallHelper ctx = context(new ArrayList<RowData>());
    ctx.getInputItem().putValue("client_id", "dpf43f3p2l4k3l03");
    ctx.getInputItem().putValue("client_secret", "kd94hf93k423kf44");
    ctx.getInputItem().putValue("callback_url", "http://printer.example.com/ready");
    ctx.getInputItem().putValue("request_token_url", base + "/oauth/initiate");
    ctx.getInputItem().putValue("authorize_url", base + "/oauth/authorize");
    ctx.getInputItem().putValue("access_token_url", base + "/oauth/token");
    OAuthSettings settings = OAuthSupport.getSettings(ctx);
    java.util.Hashtable<String, String> temporary = OAuthSigner.getRequestToken(settings);
    assertEquals("hdhd0244k9j7ao03", temporary.get("oauth_token_secret"));
    assertEquals(base + "/oauth/authorize?oauth_token=hh5s93j4hdidpola",
        OAuthSigner.getAuthorizationUrl(settings, temporary.get("oauth_token")));
    settings.setVerifier("hfdp7dh39dks9884");
    java.util.Hashtable<String, String> token = OAuthSigner.getAccessToken(settings);
    assertEquals("nnch734d00sl2jdk", token.get("oauth_token"));
    assertEquals("pfkkdhi9sl3r4s00", settings.getTokenSecret());

    settings.setVerifier("");
    CacheException refused = assertThrows(CacheException.class, () -> OAuthSigner.getAccessToken(settings));
    assertEquals(401, settings.getResponseCode());
    assertTrue(refused.getMessage().contains("signature_invalid"), refused.getMessage());
  }
}
