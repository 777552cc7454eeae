/*
 * Exposes HTML encoding as a script formatter. describe returns markup documenting its usage and
 * one optional parameter, and evaluate encodes the value, reading that parameter as the flag for
 * also encoding spaces.
 */
package ZalroRio;

public class HtmlEncodeFunction
    extends BaseFunction implements ScriptFunction {
  public HtmlEncodeFunction() {
  }

  public String describe() {
    return "<rsb:info title = '[rss:attr | htmlencode([escapespaces])]'" +
        " desc='Converts the attribute value to an HTML-encoded string.'>" +
        "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
        "<input name='escapespaces'" +
        " desc='The optional boolean value specifying whether or not to encode spaces in the value. The default value is false.'/>" +
        "<output desc='The result of HTML encoding.'/>" +
        "</rsb:info>";
  }

  @Override
  public String evaluate(String sValue, String[] parameters) {
    if (StringUtils.isEmpty(sValue)) {
      return "";
    }
    if ( (parameters != null) && (parameters.length > 0)) {
      // Only the text true, in any letter case, turns space encoding on, so a first parameter of
      // "TRUE" encodes spaces and "yes" does not.
      return StringUtils.htmlEncode(sValue, parameters[0].toLowerCase().equals("true"));
    }

    return StringUtils.htmlEncode(sValue, false);
  }
}
