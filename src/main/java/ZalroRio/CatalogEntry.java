package ZalroRio;

/** A catalog (database) a session offers, by name. */
class CatalogEntry {
  String name;

  CatalogEntry(String name) {
    this.name = name;
  }
}
