package ZalroRio;

/**
 * Items as plain XML: &lt;items&gt;&lt;item&gt;&lt;name&gt;value&lt;/name&gt;...&lt;/item&gt;&lt;/items&gt;.
 */
class XmlFormat extends XmlItemFormat {
  @Override
  protected String[] containerPath() {
    return new String[] {"items"};
  }

  @Override
  protected String itemElement() {
    return "item";
  }
}
