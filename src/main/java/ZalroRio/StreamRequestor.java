package ZalroRio;

/**
 * The party that reads a response stream through a ResilientReader: the reader registers
 * itself here when it is made.
 */
interface StreamRequestor {
  void setReader(ResilientReader reader);
}
