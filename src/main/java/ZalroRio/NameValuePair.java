/*
 * Splits parameter lists such as a=1; b="x y" into NameValuePair objects. parseList first scans
 * characters with a two-state machine to cut out names and values. A second pass then joins
 * continuation parameters (name*0, name*1, ...) into the first one and strips charset'language'
 * prefixes from names ending in '*'. Those pairs are percent-decoded last, and containsName and
 * valueOf look pairs up by name, ignoring case.
 */
package ZalroRio;

import java.util.Vector;

class NameValuePair
{
  private String name  = "";
  private String value = "";
  private String charset;
  private String language;
  private boolean encoded = false;

  /**
   * Trims whitespace, then drops at most one quote at each end, checked separately; e.g. ' "ab" '
   * gives ab and '"ab' also gives ab.
   */
  private static String trimQuoted(char[] value, int idx1, int idx2, boolean trim, boolean unquote)
  {
    if (trim) {
      while ((idx1 < value.length) && (Character.isWhitespace(value[idx1]))) {
        idx1++;
      }
      while ((idx2 > idx1) && (Character.isWhitespace(value[(idx2 - 1)]))) {
        idx2--;
      }
    }
    if (unquote) {
      if ((idx1 < idx2) && (value[idx1] == '"')) {
        idx1++;
      }
      if ((idx1 < idx2) && (value[(idx2 - 1)] == '"')) {
        idx2--;
      }
    }
    return new String(value, idx1, idx2 - idx1);
  }
 
  public static Vector parse(String list) throws DecodeException {
    return parseList(list, ';');
  }

  /**
   * Turns each %XY into the byte it encodes and passes other bytes through, then the accumulator
   * builds the string in the given charset.
   */
  private static String decodeValue(String str, String charset, String language)
  {
    byte[] data = StringUtils.toBytes(str);
    StringAccumulator sb = new StringAccumulator();

    sb.setCharset(charset);

    // '%' introduces a two-digit hex escape
    for (int idx = 0; idx < data.length; ) {
      byte b = data[(idx++)];
      if (b == 37) {
        b = HexCodec.decodeByte(data, idx);
        idx += 2;
      }
      sb.append((int) b);
    }

    return sb.toDecodedString();
  }

  public static Vector parseList(String list, char delimiter)
    throws DecodeException
  {
    Vector nvps = new Vector();

    int i = 0;
    int i1 = 0;
    int i2 = 0;
    // State 0 scans a name up to '=' and state 1 scans the value up to an unquoted delimiter; in
    // state 0 a ';' restarts the name even when another delimiter is passed.
    int state = 0;
    String name = "";
    String value = "";
    boolean quoted = false;

    char[] chars = new char[0];
    if ((list != null) && (list.length() > 0)) {
      chars = list.toCharArray();
    }

    for (i1 = 0; i1 < chars.length; i1++) {
      char ch = chars[i1];
      switch (state) {
      case 0:
        if (ch == ';') {
          i = i1 + 1;
        } else if (ch == '=') {
          name = trimQuoted(chars, i, i1, true, false);
          i = i1 + 1;
          state = 1;
        }
        break;
      case 1:
        // Quotes only toggle whether the delimiter is ignored; they stay in the text until
        // trimQuoted removes the outer pair.
        if (ch == '"')
          quoted = !quoted? true : false;
        else if ((ch == delimiter) && (!quoted)) {
          value = trimQuoted(chars, i, i1, true, true);
          nvps.addElement(new NameValuePair(name, value));
          i = i1 + 1;
          state = 0;
        }
        break;
      }
    }
    // A value running to the end of the text has no closing delimiter, so it is added here; a
    // trailing name without '=' is dropped.
    if (state == 1) {
      value = trimQuoted(chars, i, i1, true, true);
      nvps.addElement(new NameValuePair(name, value));
    }

    String indexedName = "";
    String charset = "";
    String language = "";

    // Joins continued parameters (name*0, name*1, ...) and splits off charset and language of extended values
    NameValuePair indexPnvp = null;
    i1 = 0;
    while (i1 < nvps.size()) {
      i2 = ((NameValuePair)nvps.elementAt(i1)).getName().indexOf("*0");
      name = ((NameValuePair)nvps.elementAt(i1)).getName();

      // For title*0* the base pair is renamed title and indexedName becomes title*, so later
      // title*1 and title*2 pairs match it.
      if (i2 > 0) {
        indexedName = name.substring(0, i2 + 1);
        indexPnvp = (NameValuePair)nvps.elementAt(i1);
        indexPnvp.setName(name.substring(0, i2));
      }
      if (name.endsWith("*")) {
        if (i2 < 0) {
          ((NameValuePair)nvps.elementAt(i1)).setName(name.substring(0, name.length() - 1));
        }

        value = ((NameValuePair)nvps.elementAt(i1)).getValue();
        int k1 = value.indexOf('\'', 0);
        int k2 = value.indexOf('\'', k1 + 1);
        // Only a value with a non-empty charset before its first quote is split: utf-8'en'%41
        // gives charset utf-8, language en and value %41.
        if ((k1 > 0) && (k2 > k1)) {
          charset = value.substring(0, k1);
          language = value.substring(k1 + 1, k2);
          value = value.substring(k2 + 1);
          ((NameValuePair)nvps.elementAt(i1)).charset = charset;
          ((NameValuePair)nvps.elementAt(i1)).language = language;
        }
        ((NameValuePair)nvps.elementAt(i1)).encoded = true;
        ((NameValuePair)nvps.elementAt(i1)).setValue(value);
      }
      // A following pair sharing the prefix is appended to the base pair and removed; any other
      // pair ends the run and, through i1--, is examined again with no base.
      if ((indexPnvp != null) && (i2 < 0)) {
        if (name.startsWith(indexedName)) {
          indexPnvp.setValue(indexPnvp.getValue() + 
            ((NameValuePair)nvps.elementAt(i1)).getValue());
          nvps.removeElementAt(i1);
        } else {
          indexPnvp = null;
          indexedName = "";
        }
        i1--;
      }
      i1++;
    }

    // Decoding runs after joining, and a joined value is decoded only if its first piece was
    // marked encoded.
    for (i1 = 0; i1 < nvps.size(); i1++) {
      NameValuePair pair = (NameValuePair)nvps.elementAt(i1);
      if (pair.encoded)
        pair.decodeIfNeeded();
    }
    return nvps;
  }

  public static boolean containsName(Vector nvps, String name)
  {
    for (int idx = 0; idx < nvps.size(); idx++) {
      NameValuePair pair = (NameValuePair)nvps.elementAt(idx);
      if (pair.matchesName(name))
        return true;
    }
    return false;
  }

  /**
   * Returns the value of the first pair whose name matches ignoring case, or an empty string when
   * none does.
   */
  public static String valueOf(Vector nvps, String name)
  {
    for (int idx = 0; idx < nvps.size(); idx++) {
      NameValuePair pair = (NameValuePair)nvps.elementAt(idx);
      if (pair.matchesName(name))
        return pair.getValue();
    }
    return "";
  }

  public NameValuePair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getName() {
    return this.name;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  public boolean matchesName(String s) {
    return s.equalsIgnoreCase(this.name);
  }

  @Override
  public String toString() {
    return this.name + "=\"" + this.value + "\"";
  }

  private void decodeIfNeeded() {
    if (!this.encoded) return;
    this.value = decodeValue(this.value, this.charset, this.language);
  }
}
