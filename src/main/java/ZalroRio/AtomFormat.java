package ZalroRio;

/**
 * Items as an Atom feed: each item an entry of the feed, each attribute an element of it.
 */
class AtomFormat extends XmlItemFormat {
  @Override
  protected String[] containerPath() {
    return new String[] {"feed"};
  }

  @Override
  protected String itemElement() {
    return "entry";
  }

  @Override
  protected String rootNamespace() {
    return "http://www.w3.org/2005/Atom";
  }
}
