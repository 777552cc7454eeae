/*
 * Script function that joins all values of an attribute into one string, placing a separator
 * between them. It also supplies describe text that documents its usage.
 */
package ZalroRio;

public class ImplodeFormatter implements ScriptFunction {

  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getName(this) + "([separator])]' " +
      "desc='Implodes multiple values to a string separated by a separator.'>" +
      "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +

      // inputs
      "<input name='separator' desc='The optional separator.' default=' ' />" +

      // output
      "<output desc='All the values of the attribute concatenated using the separator.'/>.'" +
      
      "</rsb:info>";
  }

  public String evaluateAll(String[] arg, String[] separator) throws CacheException {
    // Defaults to a single space, and only the first separator element is used, so {"-", "+"}
    // joins with "-".
    String sep = " ";
    if (arg == null) {
      throw new CacheException(StringUtils.getName(this), "The attribute must exist for it to be exploded.");
    }

    if (separator != null && separator.length > 0) {
      sep = separator[0];
    }

    // Example: arg {"a","b","c"} with separator "," gives "a,b,c"; an empty arg array gives "".
    String retVal = "";
    for (int x = 0; x < arg.length; x++) {
      if (x != 0) {
        retVal += sep;
      }
      retVal += arg[x];
    }

    return retVal;
  }

}
