package ZalroRio;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items as JSON: an array of flat objects whose members are the attributes. read also takes a
 * single object; numbers, true and false are kept as their text, null members are left out.
 */
class JsonFormat extends DataFormat {
  private String text;
  private int pos;

  @Override
  public void initialize() {
    text = "";
    pos = 0;
  }

  @Override
  public void write(OutputStreamWriter writer) throws CacheException {
    requireContext();
    StringBuilder sb = new StringBuilder("[");
    for (Iterator<Map<String, String>> items = getContext().getItems().iterator(); items.hasNext(); ) {
      sb.append("\r\n  {");
      for (Iterator<Map.Entry<String, String>> it = items.next().entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, String> e = it.next();
        sb.append(quote(e.getKey())).append(": ").append(quote(e.getValue())).append(it.hasNext() ? ", " : "");
      }
      sb.append(items.hasNext() ? "}," : "}");
    }
    XmlItemFormat.writeText(writer, sb.append("\r\n]\r\n").toString());
  }

  @Override
  public void read(InputStreamReader reader) throws CacheException {
    requireContext();
    text = XmlItemFormat.readText(reader);
    pos = 0;
    if (peek() == '[') {
      pos++;
      if (peek() == ']') {
        return;
      }
      do {
        getContext().getItems().add(readObject());
      } while (accept(','));
      expect(']');
    } else {
      getContext().getItems().add(readObject());
    }
  }

  private Map<String, String> readObject() {
    Map<String, String> item = new LinkedHashMap<>();
    expect('{');
    if (accept('}')) {
      return item;
    }
    do {
      if (peek() != '"') {
        throw error("a member name");
      }
      String name = readString();
      expect(':');
      String value = peek() == '"' ? readString() : readLiteral();
      if (value != null) {
        item.put(name, value);
      }
    } while (accept(','));
    expect('}');
    return item;
  }

  private String readString() {
    StringBuilder sb = new StringBuilder();
    pos++;
    while (pos < text.length() && text.charAt(pos) != '"') {
      char c = text.charAt(pos++);
      if (c == '\\' && pos < text.length()) {
        c = text.charAt(pos++);
        switch (c) {
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'b': c = '\b'; break;
          case 'f': c = '\f'; break;
          case 'u':
            c = (char) Integer.parseInt(text.substring(pos, Math.min(pos + 4, text.length())), 16);
            pos += 4;
            break;
          default: break;
        }
      }
      sb.append(c);
    }
    expect('"');
    return sb.toString();
  }

  private String readLiteral() {
    int start = pos;
    while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    String literal = text.substring(start, pos);
    if (literal.isEmpty()) {
      throw error("a value");
    }
    return literal.equals("null") ? null : literal;
  }

  private char peek() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
    return pos < text.length() ? text.charAt(pos) : '\0';
  }

  private boolean accept(char c) {
    if (peek() == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) {
    if (!accept(c)) {
      throw error("'" + c + "'");
    }
  }

  private CacheException error(String what) {
    return new CacheException("rsb:format", "Unable to read the item from the file: " + what + " expected at offset " + pos + ".");
  }

  private static String quote(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.append('"').toString();
  }
}
