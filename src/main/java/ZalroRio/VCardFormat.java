package ZalroRio;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items as vCard 3.0 cards: each attribute a property line NAME:value (names upper-cased on
 * write, lower-cased on read, parameters after ';' in a name dropped); backslash, comma,
 * semicolon and line breaks in values are escaped, folded lines are joined.
 */
class VCardFormat extends DataFormat {
  private Map<String, String> card;

  @Override
  public void initialize() {
    card = null;
  }

  @Override
  public void write(OutputStreamWriter writer) throws CacheException {
    requireContext();
    StringBuilder sb = new StringBuilder();
    for (Map<String, String> item : getContext().getItems()) {
      sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
      for (Map.Entry<String, String> e : item.entrySet()) {
        String value = e.getValue().replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
            .replace("\r\n", "\\n").replace("\n", "\\n");
        sb.append(e.getKey().toUpperCase()).append(':').append(value).append("\r\n");
      }
      sb.append("END:VCARD\r\n");
    }
    XmlItemFormat.writeText(writer, sb.toString());
  }

  @Override
  public void read(InputStreamReader reader) throws CacheException {
    requireContext();
    String text = XmlItemFormat.readText(reader).replaceAll("\r?\n[ \t]", "");
    card = null;
    for (String line : text.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon < 0) {
        continue;
      }
      String name = line.substring(0, colon).toLowerCase();
      String value = line.substring(colon + 1);
      if (name.equals("begin") && value.equalsIgnoreCase("VCARD")) {
        card = new LinkedHashMap<>();
      } else if (name.equals("end") && value.equalsIgnoreCase("VCARD") && card != null) {
        getContext().getItems().add(card);
        card = null;
      } else if (card != null && !name.equals("version")) {
        int semicolon = name.indexOf(';');
        card.put(semicolon < 0 ? name : name.substring(0, semicolon), unescape(value));
      }
    }
    if (card != null) {
      throw new CacheException("rsb:format", "Unable to read the item from the file: END:VCARD expected.");
    }
  }

  private static String unescape(String value) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        c = value.charAt(++i);
        sb.append(c == 'n' || c == 'N' ? '\n' : c);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
