package ZalroRio;

/** How RowsetSchemas describes a rowset's columns. */
class RowsetOptions {
  /** The length in characters of the name and text columns; sysname's 128 when no options are given. */
  int textLength = 128;
}
