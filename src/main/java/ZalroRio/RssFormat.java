package ZalroRio;

import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * Items as an RSS 2.0 channel, written through RssChannel: the context's "title" and
 * "description" describe the channel, each item becomes an item element ("name@attr" keys
 * become attributes, as in XmlElement2.setValue).
 */
class RssFormat extends XmlItemFormat {
  @Override
  protected String[] containerPath() {
    return new String[] {"rss", "channel"};
  }

  @Override
  protected String itemElement() {
    return "item";
  }

  @Override
  public void write(OutputStreamWriter writer) throws CacheException {
    requireContext();
    RssChannel channel = new RssChannel(setting("title"), setting("description"));
    for (Map<String, String> values : getContext().getItems()) {
      XmlElement2 item = new XmlElement2("item", "");
      for (Map.Entry<String, String> e : values.entrySet()) {
        item.setValue(e.getKey(), e.getValue());
      }
      channel.add(item);
    }
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?>\r\n<rss version=\"2.0\">\r\n");
    channel.writeOpenTag(sb);
    channel.writeBody(sb);
    channel.writeImage(sb);
    channel.writeTextInput(sb);
    channel.writeCloseTag(sb);
    sb.append("</rss>\r\n");
    writeText(writer, sb.toString());
  }

  private String setting(String name) {
    String value = getContext().getValue(name);
    return value == null ? "" : value;
  }
}
