package ZalroRio;

/**
 * The stream typed values are written to and read from: a string is written with the type
 * code of its value, which follows it on the stream and is read back by readType.
 */
interface ValueStream {
  void writeString(String value, int type) throws ErrorCodeException;

  String readString() throws ErrorCodeException;

  int readType() throws ErrorCodeException;
}
