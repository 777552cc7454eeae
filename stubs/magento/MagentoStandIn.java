/*
 * MagentoStandIn: a small working stand-in for the Magento 1.x REST API, for tests and local runs
 * (no Magento server can be had here). It is not Magento and shares no code with it.
 *
 * It keeps in memory the resources the driver's eleven tables read, loaded from a JSON data file
 * (stubs/magento/data.json), and really applies each request to them:
 *   GET    /api/rest/customers, /customers/{id}, /customers/{id}/addresses, /customers/addresses/{id}
 *          /api/rest/products[?category_id=..], /products/{id}[/store/{s}], /products/{id}/categories,
 *          /products/{id}/websites, /products/{id}/images[/{imageId}][/store/{s}]
 *          /api/rest/orders, /orders/{id}, /orders/{id}/addresses[/{billing|shipping}],
 *          /orders/{id}/comments, /orders/{id}/items, /api/rest/stockitems, /stockitems/{id}
 *   collection modifiers: filter[n][attribute]=a&filter[n][eq|neq|like|nlike|in|nin|gt|lt|gteq|lteq|
 *          moreq|from|to|null|notnull|is]=v (in/nin also as filter[n][in][k]=v or a comma list),
 *          order=a&dir=asc|dsc, limit (default 10, at most 100) and page (1-based; past the last page
 *          the collection is empty). Customers, products and orders come back as an object keyed by
 *          id, the others as an array, a single item as an object.
 *   POST   on a collection creates an item (200, Location header /api/rest/.../{newId}, empty body),
 *   PUT    on an item updates its fields (200, empty body), DELETE removes it (200, empty body).
 *   Errors are Magento's {"messages":{"error":[{"code":..,"message":".."}]}} with the HTTP status.
 *
 * OAuth 1.0a: POST /oauth/initiate (consumer key) -> oauth_token, oauth_token_secret,
 * oauth_callback_confirmed; GET /oauth/authorize or /admin/oauth_authorize?oauth_token=.. grants at
 * once and redirects (302) to the callback with oauth_token and oauth_verifier ("oob": the verifier
 * as text); POST /oauth/token (consumer key, authorized request token, oauth_verifier) -> an access
 * token and secret that the REST API then accepts. Every REST request whose Authorization header lacks
 * the known consumer key, or a known access token, gets 401. Each signed request's HMAC-SHA1 signature
 * (RFC 5849 section 3.4: method, URL and parameters, keyed with the consumer secret and the secret of
 * the access or request token) is checked: a mismatch gets 401 oauth_problem=signature_invalid.
 *
 * Start: java stubs/magento/MagentoStandIn.java PORT DATAFILE [CONSUMER_KEY CONSUMER_SECRET TOKEN TOKEN_SECRET]
 * (keys not given on the command line come from the data file's "oauth" object). Listens on 127.0.0.1.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MagentoStandIn {

  /** A REST route: path pattern, the collection it reads, the id field, the parent link field. */
  static final class Route {
    final Pattern pattern;
    final String collection;
    final String idField;
    final String parentField;
    final boolean item;
    final boolean keyed;
    final String methods;

    Route(String path, String collection, String idField, String parentField, boolean item,
        boolean keyed, String methods) {
      this.pattern = Pattern.compile("^" + path.replaceAll("\\{[a-z]+\\}", "([^/]+)") + "$");
      this.collection = collection;
      this.idField = idField;
      this.parentField = parentField;
      this.item = item;
      this.keyed = keyed;
      this.methods = methods;
    }
  }

  /** A Magento error: HTTP status and message. */
  static final class ApiError extends RuntimeException {
    final int status;

    ApiError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static final List<Route> ROUTES = new ArrayList<>();

  static {
    // the first capture group is the parent id for sub-resources, the last the item id
    ROUTES.add(new Route("customers", "customers", "entity_id", null, false, true, "GET POST"));
    ROUTES.add(new Route("customers/addresses/{id}", "customer_addresses", "entity_id", null, true, false, "GET PUT DELETE"));
    ROUTES.add(new Route("customers/{id}", "customers", "entity_id", null, true, false, "GET PUT DELETE"));
    ROUTES.add(new Route("customers/{id}/addresses", "customer_addresses", "entity_id", "customer_id", false, false, "GET POST"));
    ROUTES.add(new Route("products", "products", "entity_id", null, false, true, "GET POST"));
    ROUTES.add(new Route("products/{id}", "products", "entity_id", null, true, false, "GET PUT DELETE"));
    ROUTES.add(new Route("products/{id}/store/{store}", "products", "entity_id", null, true, false, "GET PUT"));
    ROUTES.add(new Route("products/{id}/categories", "product_categories", "category_id", "product_id", false, false, "GET POST"));
    ROUTES.add(new Route("products/{id}/categories/{cat}", "product_categories", "category_id", "product_id", true, false, "DELETE"));
    ROUTES.add(new Route("products/{id}/websites", "product_websites", "website_id", "product_id", false, false, "GET POST"));
    ROUTES.add(new Route("products/{id}/websites/{ws}", "product_websites", "website_id", "product_id", true, false, "DELETE"));
    ROUTES.add(new Route("products/{id}/images", "product_images", "id", "product_id", false, false, "GET POST"));
    ROUTES.add(new Route("products/{id}/images/store/{store}", "product_images", "id", "product_id", false, false, "GET POST"));
    ROUTES.add(new Route("products/{id}/images/{img}", "product_images", "id", "product_id", true, false, "GET PUT DELETE"));
    ROUTES.add(new Route("products/{id}/images/{img}/store/{store}", "product_images", "id", "product_id", true, false, "GET PUT DELETE"));
    ROUTES.add(new Route("orders", "orders", "entity_id", null, false, true, "GET"));
    ROUTES.add(new Route("orders/{id}", "orders", "entity_id", null, true, false, "GET"));
    ROUTES.add(new Route("orders/{id}/addresses", "order_addresses", "address_type", "parent_id", false, false, "GET"));
    ROUTES.add(new Route("orders/{id}/addresses/{type}", "order_addresses", "address_type", "parent_id", true, false, "GET"));
    ROUTES.add(new Route("orders/{id}/comments", "order_comments", "entity_id", "parent_id", false, false, "GET"));
    ROUTES.add(new Route("orders/{id}/items", "order_items", "item_id", "order_id", false, false, "GET"));
    ROUTES.add(new Route("stockitems", "stockitems", "item_id", null, false, false, "GET"));
    ROUTES.add(new Route("stockitems/{id}", "stockitems", "item_id", null, true, false, "GET PUT"));
  }

  /** Fields a create must carry, per collection. */
  private static final Map<String, String[]> REQUIRED = Map.of(
      "customers", new String[] { "firstname", "lastname", "email", "website_id" },
      "products", new String[] { "type_id", "attribute_set_id", "sku" },
      "customer_addresses", new String[] { "firstname", "lastname", "city", "country_id", "street" },
      "product_categories", new String[] { "category_id" },
      "product_websites", new String[] { "website_id" },
      "product_images", new String[] { "file_mime_type", "file_content" });

  private final Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
  private final Map<String, Integer> nextIds = new HashMap<>();
  private final String consumerKey;
  private final String consumerSecret;
  private final Map<String, String> accessTokens = new HashMap<>();
  private final Map<String, Map<String, String>> requestTokens = new HashMap<>();
  private final HttpServer server;

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java stubs/magento/MagentoStandIn.java PORT DATAFILE"
          + " [CONSUMER_KEY CONSUMER_SECRET TOKEN TOKEN_SECRET]");
      System.exit(2);
    }
    String[] keys = new String[4];
    for (int i = 0; i < 4 && i + 2 < args.length; i++) {
      keys[i] = args[i + 2];
    }
    MagentoStandIn s = start(Integer.parseInt(args[0]), args[1], keys);
    System.out.println("Magento stand-in on http://127.0.0.1:" + s.port() + " (BaseApiUrl)");
  }

  /** Starts on 127.0.0.1:port (0: a free port); keys: consumer key, secret, token, token secret (null: from the data file). */
  public static MagentoStandIn start(int port, String dataFile, String[] keys) throws IOException {
    return new MagentoStandIn(port, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), keys);
  }

  @SuppressWarnings("unchecked")
  MagentoStandIn(int port, String json, String[] keys) throws IOException {
    Map<String, Object> root = (Map<String, Object>) new Json(json).value();
    Map<String, Object> oauth = (Map<String, Object>) root.getOrDefault("oauth", new HashMap<>());
    String[] k = keys == null ? new String[4] : keys;
    consumerKey = k[0] != null ? k[0] : str(oauth.get("consumer_key"));
    consumerSecret = k[1] != null ? k[1] : str(oauth.get("consumer_secret"));
    String token = k.length > 2 && k[2] != null ? k[2] : str(oauth.get("token"));
    String tokenSecret = k.length > 3 && k[3] != null ? k[3] : str(oauth.get("token_secret"));
    if (token != null) {
      accessTokens.put(token, tokenSecret);
    }
    for (Route r : ROUTES) {
      data.putIfAbsent(r.collection, new ArrayList<>());
    }
    for (Map.Entry<String, Object> e : root.entrySet()) {
      if (e.getValue() instanceof List) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : (List<Object>) e.getValue()) {
          rows.add(new LinkedHashMap<>((Map<String, Object>) o));
        }
        data.put(e.getKey(), rows);
      }
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  // ---------------------------------------------------------------------------------------------
  // dispatch

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath();
      Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
      byte[] body = readAll(ex.getRequestBody());
      synchronized (this) {
        if (path.startsWith("/api/rest/")) {
          rest(ex, path.substring("/api/rest/".length()), query, body);
        } else if (path.equals("/oauth/initiate")) {
          initiate(ex, query, body);
        } else if (path.equals("/oauth/authorize") || path.equals("/admin/oauth_authorize")) {
          authorize(ex, query);
        } else if (path.equals("/oauth/token")) {
          accessToken(ex, query, body);
        } else {
          throw new ApiError(404, "Request does not match any route.");
        }
      }
    } catch (ApiError e) {
      if (ex.getRequestURI().getPath().startsWith("/oauth/")) {
        send(ex, e.status, "application/x-www-form-urlencoded", e.getMessage());
      } else {
        send(ex, e.status, "application/json", errorJson(e.status, e.getMessage()));
      }
    } catch (RuntimeException e) {
      send(ex, 500, "application/json", errorJson(500, String.valueOf(e)));
    } finally {
      ex.close();
    }
  }

  private void rest(HttpExchange ex, String path, Map<String, List<String>> query, byte[] body)
      throws IOException {
    checkAccess(ex, query, body, true);
    String method = ex.getRequestMethod().toUpperCase();
    for (Route r : ROUTES) {
      Matcher m = r.pattern.matcher(path.replaceAll("/+$", ""));
      if (!m.matches()) {
        continue;
      }
      if (!(" " + r.methods + " ").contains(" " + method + " ")) {
        throw new ApiError(405, "Resource method not implemented yet.");
      }
      List<String> groups = new ArrayList<>();
      for (int i = 1; i <= m.groupCount(); i++) {
        groups.add(decode(m.group(i)));
      }
      // store ids in a path (.../store/{s}) select a store view; this stand-in has one store
      if (path.contains("/store/")) {
        groups.remove(groups.size() - 1);
      }
      String parentId = r.parentField != null ? groups.get(0) : null;
      String itemId = r.item ? groups.get(groups.size() - 1) : null;
      List<Map<String, Object>> rows = data.get(r.collection);
      if (parentId != null) {
        checkParent(r, parentId);
      }
      if (method.equals("GET") && !r.item) {
        sendJson(ex, 200, collection(r, rows, parentId, query));
      } else if (method.equals("GET")) {
        sendJson(ex, 200, Json.write(find(r, rows, parentId, itemId)));
      } else if (method.equals("POST")) {
        Map<String, Object> created = create(r, rows, parentId, parseBody(body));
        ex.getResponseHeaders().set("Location", "/api/rest/" + path.replaceAll("/+$", "") + "/"
            + created.get(r.idField));
        send(ex, 200, "application/json", "");
      } else if (method.equals("PUT")) {
        Map<String, Object> row = find(r, rows, parentId, itemId);
        for (Map.Entry<String, Object> e : parseBody(body).entrySet()) {
          if (!e.getKey().equals(r.idField)) {
            row.put(e.getKey(), e.getValue());
          }
        }
        send(ex, 200, "application/json", "");
      } else {
        rows.remove(find(r, rows, parentId, itemId));
        // what belongs to a removed customer or product goes with it (orders keep their copies)
        String[] owned = r.collection.equals("customers") ? new String[] { "customer_addresses" }
            : r.collection.equals("products") ? new String[] { "product_categories", "product_websites",
                "product_images", "stockitems" } : new String[0];
        for (String c : owned) {
          String link = c.equals("customer_addresses") ? "customer_id" : "product_id";
          data.get(c).removeIf(o -> itemId.equals(str(o.get(link))));
        }
        send(ex, 200, "application/json", "");
      }
      return;
    }
    throw new ApiError(404, "Request does not match any route.");
  }

  private void checkParent(Route r, String parentId) {
    String parents = r.collection.startsWith("customer") ? "customers"
        : r.collection.startsWith("product") ? "products" : "orders";
    for (Map<String, Object> p : data.get(parents)) {
      if (parentId.equals(str(p.get("entity_id")))) {
        return;
      }
    }
    throw new ApiError(404, "Resource not found.");
  }

  private Map<String, Object> find(Route r, List<Map<String, Object>> rows, String parentId, String id) {
    for (Map<String, Object> row : rows) {
      if (id.equals(str(row.get(r.idField)))
          && (parentId == null || parentId.equals(str(row.get(r.parentField))))) {
        return row;
      }
    }
    throw new ApiError(404, "Resource not found.");
  }

  private Map<String, Object> create(Route r, List<Map<String, Object>> rows, String parentId,
      Map<String, Object> fields) {
    for (String req : REQUIRED.getOrDefault(r.collection, new String[0])) {
      Object v = fields.get(req);
      if (v == null || str(v).isEmpty()) {
        throw new ApiError(400, "\"" + req + "\" is a required value.");
      }
    }
    Map<String, Object> row = new LinkedHashMap<>();
    if (parentId != null) {
      row.put(r.parentField, parentId);
    }
    if (fields.containsKey(r.idField) && !r.collection.equals("customers") && !r.collection.equals("products")) {
      String id = str(fields.get(r.idField));
      for (Map<String, Object> o : rows) {
        if (id.equals(str(o.get(r.idField))) && (parentId == null || parentId.equals(str(o.get(r.parentField))))) {
          throw new ApiError(400, "Resource with the same id already exists.");
        }
      }
      row.put(r.idField, id);
    } else {
      row.put(r.idField, String.valueOf(nextId(r.collection, r.idField)));
    }
    for (Map.Entry<String, Object> e : fields.entrySet()) {
      row.putIfAbsent(e.getKey(), e.getValue());
    }
    if (r.collection.equals("customers")) {
      row.remove("password");
      row.putIfAbsent("group_id", "1");
      row.putIfAbsent("created_in", "Default Store View");
    }
    if (r.collection.equals("product_images")) {
      String file = str(fields.getOrDefault("file_name", "image" + row.get("id")));
      row.remove("file_content");
      row.put("url", "http://127.0.0.1:" + port() + "/media/catalog/product/" + file);
    }
    rows.add(row);
    return row;
  }

  private int nextId(String collection, String idField) {
    int max = nextIds.getOrDefault(collection, 0);
    for (Map<String, Object> o : data.get(collection)) {
      try {
        max = Math.max(max, Integer.parseInt(str(o.get(idField))));
      } catch (NumberFormatException e) {
        // non-numeric ids do not take part in numbering
      }
    }
    nextIds.put(collection, max + 1);
    return max + 1;
  }

  // ---------------------------------------------------------------------------------------------
  // collections: filter, order, page

  private static final Pattern FILTER = Pattern.compile("^filter\\[(\\d+)\\]\\[([a-z]+)\\](?:\\[(\\d*)\\])?$");

  private String collection(Route r, List<Map<String, Object>> rows, String parentId,
      Map<String, List<String>> query) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> row : rows) {
      if (parentId == null || parentId.equals(str(row.get(r.parentField)))) {
        result.add(row);
      }
    }
    if (r.collection.equals("products") && query.containsKey("category_id")) {
      String cat = query.get("category_id").get(0);
      result.removeIf(p -> data.get("product_categories").stream().noneMatch(
          c -> cat.equals(str(c.get("category_id"))) && str(p.get("entity_id")).equals(str(c.get("product_id")))));
    }
    java.util.Set<String> known = new java.util.HashSet<>();
    for (Map<String, Object> row : rows) {
      known.addAll(row.keySet());
    }
    // filter[n][attribute] and its conditions
    Map<Integer, String> attributes = new java.util.TreeMap<>();
    Map<Integer, Map<String, List<String>>> conditions = new java.util.TreeMap<>();
    for (Map.Entry<String, List<String>> q : query.entrySet()) {
      Matcher m = FILTER.matcher(q.getKey());
      if (!q.getKey().startsWith("filter")) {
        continue;
      }
      if (!m.matches()) {
        throw new ApiError(400, "Resource collection filtering error.");
      }
      int n = Integer.parseInt(m.group(1));
      if (m.group(2).equals("attribute")) {
        attributes.put(n, q.getValue().get(0));
      } else {
        conditions.computeIfAbsent(n, x -> new LinkedHashMap<>())
            .computeIfAbsent(m.group(2), x -> new ArrayList<>()).addAll(q.getValue());
      }
    }
    for (Map.Entry<Integer, Map<String, List<String>>> c : conditions.entrySet()) {
      String attribute = attributes.get(c.getKey());
      if (attribute == null || (!rows.isEmpty() && !known.contains(attribute))) {
        throw new ApiError(400, "Resource collection filtering error.");
      }
      for (Map.Entry<String, List<String>> cond : c.getValue().entrySet()) {
        result.removeIf(row -> !matches(row.get(attribute), cond.getKey(), cond.getValue()));
      }
    }
    String order = first(query, "order");
    if (order != null) {
      if (!rows.isEmpty() && !known.contains(order)) {
        throw new ApiError(400, "Resource collection ordering error.");
      }
      Comparator<Map<String, Object>> cmp = (a, b) -> compare(a.get(order), b.get(order));
      String dir = first(query, "dir");
      result.sort(dir == null || dir.equalsIgnoreCase("asc") ? cmp : cmp.reversed());
    }
    int limit = intParam(query, "limit", 10);
    int page = intParam(query, "page", 1);
    if (limit > 100) {
      throw new ApiError(400, "The paging limit exceeds the allowed number.");
    }
    if (limit < 1 || page < 1) {
      throw new ApiError(400, "Resource collection paging error.");
    }
    int from = (int) Math.min((long) (page - 1) * limit, result.size());
    List<Map<String, Object>> pageRows = result.subList(from, Math.min(from + limit, result.size()));
    if (r.keyed && !pageRows.isEmpty()) {
      Map<String, Object> keyed = new LinkedHashMap<>();
      for (Map<String, Object> row : pageRows) {
        keyed.put(str(row.get(r.idField)), row);
      }
      return Json.write(keyed);
    }
    return Json.write(new ArrayList<>(pageRows));
  }

  private static boolean matches(Object value, String op, List<String> args) {
    String v = value == null ? null : str(value);
    String a = args.isEmpty() ? "" : args.get(0);
    switch (op) {
      case "eq": return v != null && compare(v, a) == 0;
      case "neq": return v == null || compare(v, a) != 0;
      case "gt": return v != null && compare(v, a) > 0;
      case "lt": return v != null && compare(v, a) < 0;
      case "gteq": case "moreq": case "from": return v != null && compare(v, a) >= 0;
      case "lteq": case "to": return v != null && compare(v, a) <= 0;
      case "like": return v != null && like(v, a);
      case "nlike": return v == null || !like(v, a);
      case "in": return v != null && list(args).stream().anyMatch(x -> compare(v, x) == 0);
      case "nin": return v == null || list(args).stream().noneMatch(x -> compare(v, x) == 0);
      case "null": return v == null || v.isEmpty();
      case "notnull": return v != null && !v.isEmpty();
      case "is":
        if (a.equalsIgnoreCase("null")) {
          return v == null || v.isEmpty();
        }
        if (a.equalsIgnoreCase("not null")) {
          return v != null && !v.isEmpty();
        }
        throw new ApiError(400, "Resource collection filtering error.");
      default: throw new ApiError(400, "Resource collection filtering error.");
    }
  }

  private static List<String> list(List<String> args) {
    List<String> out = new ArrayList<>();
    for (String a : args) {
      for (String p : a.split(",")) {
        out.add(p.trim());
      }
    }
    return out;
  }

  private static boolean like(String v, String pattern) {
    StringBuilder re = new StringBuilder();
    for (char ch : pattern.toCharArray()) {
      re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    }
    return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v).matches();
  }

  /** Numbers compare as numbers, the rest as case-insensitive text; a missing value sorts first. */
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    String x = str(a);
    String y = str(b);
    try {
      return new BigDecimal(x.trim()).compareTo(new BigDecimal(y.trim()));
    } catch (NumberFormatException e) {
      return x.compareToIgnoreCase(y);
    }
  }

  private static int intParam(Map<String, List<String>> query, String name, int dflt) {
    String v = first(query, name);
    if (v == null) {
      return dflt;
    }
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      throw new ApiError(400, "Resource collection paging error.");
    }
  }

  // ---------------------------------------------------------------------------------------------
  // OAuth 1.0a

  /** The oauth_* parameters of the Authorization header, decoded. */
  private static Map<String, String> oauthParams(HttpExchange ex) {
    Map<String, String> out = new HashMap<>();
    String h = ex.getRequestHeaders().getFirst("Authorization");
    if (h == null || !h.trim().regionMatches(true, 0, "OAuth", 0, 5)) {
      return out;
    }
    Matcher m = Pattern.compile("([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"").matcher(h);
    while (m.find()) {
      out.put(m.group(1), decode(m.group(2)));
    }
    return out;
  }

  private Map<String, String> checkAccess(HttpExchange ex, Map<String, List<String>> query, byte[] body,
      boolean needAccessToken) {
    Map<String, String> p = oauthParams(ex);
    if (consumerKey == null || !consumerKey.equals(p.get("oauth_consumer_key"))) {
      throw new ApiError(401, "oauth_problem=consumer_key_rejected");
    }
    if (needAccessToken && !accessTokens.containsKey(p.get("oauth_token"))) {
      throw new ApiError(401, "oauth_problem=token_rejected");
    }
    Map<String, String> requestToken = requestTokens.get(p.get("oauth_token"));
    String tokenSecret = needAccessToken ? accessTokens.get(p.get("oauth_token"))
        : requestToken != null ? requestToken.get("secret") : "";
    if (!"HMAC-SHA1".equals(p.get("oauth_signature_method"))
        || !signature(ex, p, query, body, tokenSecret).equals(p.get("oauth_signature"))) {
      throw new ApiError(401, "oauth_problem=signature_invalid");
    }
    return p;
  }

  /** RFC 5849 section 3.4: HMAC-SHA1 over the method, the base URL and the sorted, encoded parameters. */
  private String signature(HttpExchange ex, Map<String, String> p, Map<String, List<String>> query, byte[] body,
      String tokenSecret) {
    List<String[]> params = new ArrayList<>();
    List<Map<String, List<String>>> sources = new ArrayList<>(List.of(query));
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      sources.add(parseQuery(new String(body, StandardCharsets.UTF_8)));
    }
    for (Map<String, List<String>> source : sources) {
      for (Map.Entry<String, List<String>> e : source.entrySet()) {
        for (String v : e.getValue()) {
          params.add(new String[] {encode(e.getKey()), encode(v)});
        }
      }
    }
    for (Map.Entry<String, String> e : p.entrySet()) {
      if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
        params.add(new String[] {encode(e.getKey()), encode(e.getValue())});
      }
    }
    params.sort(Comparator.<String[], String>comparing(a -> a[0]).thenComparing(a -> a[1]));
    StringBuilder normalized = new StringBuilder();
    for (String[] a : params) {
      normalized.append(normalized.length() == 0 ? "" : "&").append(a[0]).append('=').append(a[1]);
    }
    String host = ex.getRequestHeaders().getFirst("Host").toLowerCase().replaceAll(":80$", "");
    String base = ex.getRequestMethod().toUpperCase() + "&" + encode("http://" + host + ex.getRequestURI().getRawPath())
        + "&" + encode(normalized.toString());
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret))
          .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** RFC 3986 percent-encoding: all but the unreserved characters. */
  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  private void initiate(HttpExchange ex, Map<String, List<String>> query, byte[] body) throws IOException {
    Map<String, String> p = checkAccess(ex, query, body, false);
    String callback = p.getOrDefault("oauth_callback", first(query, "oauth_callback"));
    if (callback == null) {
      callback = first(parseQuery(new String(body, StandardCharsets.UTF_8)), "oauth_callback");
    }
    if (callback == null) {
      throw new ApiError(400, "oauth_problem=parameter_absent&oauth_parameters_absent=oauth_callback");
    }
    Map<String, String> t = new HashMap<>();
    String token = random();
    t.put("secret", random());
    t.put("callback", callback);
    requestTokens.put(token, t);
    send(ex, 200, "application/x-www-form-urlencoded",
        "oauth_token=" + token + "&oauth_token_secret=" + t.get("secret") + "&oauth_callback_confirmed=true");
  }

  private void authorize(HttpExchange ex, Map<String, List<String>> query) throws IOException {
    String token = first(query, "oauth_token");
    Map<String, String> t = token == null ? null : requestTokens.get(token);
    if (t == null) {
      throw new ApiError(400, "oauth_problem=token_rejected");
    }
    t.put("verifier", random());
    String cb = t.get("callback");
    if (cb.equals("oob")) {
      send(ex, 200, "text/plain", "oauth_verifier=" + t.get("verifier"));
      return;
    }
    ex.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + token
        + "&oauth_verifier=" + t.get("verifier"));
    send(ex, 302, "text/plain", "");
  }

  private void accessToken(HttpExchange ex, Map<String, List<String>> query, byte[] body) throws IOException {
    Map<String, String> p = checkAccess(ex, query, body, false);
    Map<String, String> t = requestTokens.get(p.get("oauth_token"));
    if (t == null) {
      throw new ApiError(401, "oauth_problem=token_rejected");
    }
    String verifier = p.getOrDefault("oauth_verifier", first(query, "oauth_verifier"));
    if (verifier == null) {
      verifier = first(parseQuery(new String(body, StandardCharsets.UTF_8)), "oauth_verifier");
    }
    if (t.get("verifier") == null || !t.get("verifier").equals(verifier)) {
      throw new ApiError(401, "oauth_problem=verifier_invalid");
    }
    requestTokens.remove(p.get("oauth_token"));
    String token = random();
    String secret = random();
    accessTokens.put(token, secret);
    send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret);
  }

  private static String random() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  // ---------------------------------------------------------------------------------------------
  // HTTP helpers

  @SuppressWarnings("unchecked")
  private static Map<String, Object> parseBody(byte[] body) {
    Object v;
    try {
      v = new Json(new String(body, StandardCharsets.UTF_8)).value();
    } catch (RuntimeException e) {
      throw new ApiError(400, "Decoding error.");
    }
    if (!(v instanceof Map)) {
      throw new ApiError(400, "Decoding error.");
    }
    return (Map<String, Object>) v;
  }

  private static String errorJson(int code, String message) {
    Map<String, Object> err = new LinkedHashMap<>();
    err.put("code", new BigDecimal(code));
    err.put("message", message);
    return Json.write(Map.of("messages", Map.of("error", List.of(err))));
  }

  private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
    send(ex, status, "application/json; charset=utf-8", json);
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    if (b.length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(b);
      }
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  private static Map<String, List<String>> parseQuery(String raw) {
    Map<String, List<String>> out = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) {
      return out;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = decode(eq < 0 ? pair : pair.substring(0, eq));
      String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
      out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }
    return out;
  }

  private static String first(Map<String, List<String>> q, String name) {
    List<String> v = q.get(name);
    return v == null || v.isEmpty() ? null : v.get(0);
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  static String str(Object o) {
    return o == null ? null : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // JSON: objects are LinkedHashMaps, arrays ArrayLists, numbers BigDecimals

  static final class Json {
    private final String s;
    private int i;

    Json(String s) {
      this.s = s;
    }

    Object value() {
      Object v = read();
      skip();
      if (i != s.length()) {
        throw new IllegalArgumentException("JSON: text after the value at " + i);
      }
      return v;
    }

    private void skip() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
    }

    private Object read() {
      skip();
      if (i >= s.length()) {
        throw new IllegalArgumentException("JSON: unexpected end");
      }
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        skip();
        if (s.charAt(i) == '}') {
          i++;
          return m;
        }
        while (true) {
          skip();
          String k = string();
          skip();
          expect(':');
          m.put(k, read());
          skip();
          if (s.charAt(i++) == '}') {
            return m;
          }
          if (s.charAt(i - 1) != ',') {
            throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
          }
        }
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        skip();
        if (s.charAt(i) == ']') {
          i++;
          return l;
        }
        while (true) {
          l.add(read());
          skip();
          if (s.charAt(i++) == ']') {
            return l;
          }
          if (s.charAt(i - 1) != ',') {
            throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
          }
        }
      }
      if (c == '"') {
        return string();
      }
      for (String word : new String[] { "true", "false", "null" }) {
        if (s.startsWith(word, i)) {
          i += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
        i++;
      }
      return new BigDecimal(s.substring(start, i));
    }

    private void expect(char c) {
      if (i >= s.length() || s.charAt(i) != c) {
        throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
      }
      i++;
    }

    private String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      while (s.charAt(i) != '"') {
        char c = s.charAt(i++);
        if (c == '\\') {
          char e = s.charAt(i++);
          switch (e) {
            case 'n': b.append('\n'); break;
            case 't': b.append('\t'); break;
            case 'r': b.append('\r'); break;
            case 'b': b.append('\b'); break;
            case 'f': b.append('\f'); break;
            case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
            default: b.append(e);
          }
        } else {
          b.append(c);
        }
      }
      i++;
      return b.toString();
    }

    static String write(Object v) {
      StringBuilder b = new StringBuilder();
      write(b, v);
      return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
      if (v == null) {
        b.append("null");
      } else if (v instanceof Map) {
        b.append('{');
        Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) v).entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, Object> e = it.next();
          quote(b, e.getKey());
          b.append(':');
          write(b, e.getValue());
          if (it.hasNext()) {
            b.append(',');
          }
        }
        b.append('}');
      } else if (v instanceof List) {
        b.append('[');
        List<Object> l = (List<Object>) v;
        for (int k = 0; k < l.size(); k++) {
          if (k > 0) {
            b.append(',');
          }
          write(b, l.get(k));
        }
        b.append(']');
      } else if (v instanceof BigDecimal) {
        b.append(((BigDecimal) v).toPlainString());
      } else if (v instanceof Boolean) {
        b.append(v);
      } else {
        quote(b, v.toString());
      }
    }

    private static void quote(StringBuilder b, String s) {
      b.append('"');
      for (char c : s.toCharArray()) {
        if (c == '"' || c == '\\') {
          b.append('\\').append(c);
        } else if (c < 0x20) {
          b.append(String.format("\\u%04x", (int) c));
        } else {
          b.append(c);
        }
      }
      b.append('"');
    }
  }
}
