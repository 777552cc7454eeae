package ZalroRio;

/**
 * The events of JsonStreamParser. The parser keeps a token stack ("json" for the document, then
 * "{", "[" and key names) and an index stack beside it (for a "[" entry: the index, from 0, of
 * the array's current item; 0 for the others).
 *
 * For each key: handleStart(key), then either handleValue(rawValue) or the events of the
 * nested object/array, then handleEnd(key). For an object or array: handleStart("{" or "["),
 * ..., handleEnd("}" or "]") with the "{"/"[" still on the stack. A scalar item of an array:
 * handleValue(rawValue), then handleEnd("") with the "[" on top of the stack. The document:
 * handleStart("json") first and handleEnd("json") last. Raw values are the JSON text of the
 * value: strings keep their quotes and escapes, null is "null".
 *
 * The other members are the value-level events of the parser's other modes; JsonBase takes none
 * of them.
 */
public interface JsonEventListener {
  void handleStart(String token);

  void handleValue(String token);

  void handleEnd(String token);

  void onText(String value);

  void onNamedIndexedValue(String nameStr, int index, String value);

  void onIndexedValue(int index, String value);

  void onIntegerKey(int key, String value);

  void onIntegerValue(int ikey, String value);

  void onKeyValue(String skey, String value);

  void onStringIndexedValue(String keyStr, int key, String value);

  void onBooleanArray(String xpath, boolean[] boolArray);

  void onFullEntry(String parentPath, String key, String value, String nameSpace, String attributes,
      boolean valueType);
}
