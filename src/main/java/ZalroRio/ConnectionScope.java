package ZalroRio;

/** Where an operation keeps the connections it opens while it runs (ScriptOperation). */
interface ConnectionScope {
  void addConnection(MetadataConnection connection);
}
