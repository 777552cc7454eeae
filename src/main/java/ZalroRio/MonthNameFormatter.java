/*
 * Script function that turns a month number into its English name, with describe returning the
 * markup that documents it.
 */
package ZalroRio;

public class MonthNameFormatter extends BaseFunction implements ScriptFunction {

  public String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='[rss:attr | ").append(StringUtils.getName(this)).append("()]' desc='Returns the name of the month for the numeric value specified by the attribute value.'>");
    sb.append("<ns prefix='Date'           name=http://www.formatters.example/formatters/date />");
    sb.append("<output desc='The name of the month.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String evaluate(String argument, String[] parameters) throws CacheException {
    String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    int monthval = StringUtils.toInt(argument, 1);
    // The pre-decrement gives a zero-based index: "3" becomes 2 and returns March, while "0" or
    // "13" falls outside 0..11, so the argument comes back unchanged.
    if (--monthval >= 0 && monthval < months.length) return months[monthval];
    return argument;
  }
}
