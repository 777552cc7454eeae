package ZalroRio;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatter [path | lastmodified([format])]: the time the file at the path was last changed,
 * in the SimpleDateFormat pattern given (by default yyyy-MM-dd'T'HH:mm:ss); "" when there is
 * no such file.
 */
public class LastModifiedFormatter extends BaseFunction implements ScriptFunction {
  public static final String DEFAULT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  public LastModifiedFormatter() {
  }

  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getName(this) + "([format])]'"
        + " desc='Returns the time the file at the path represented by the attribute value was last modified.'>"
        + "<input name='format' desc='The optional date format.' default=\"" + DEFAULT_FORMAT + "\"/>"
        + "<output desc='The last modification time of the file.'/>"
        + "</rsb:info>";
  }

  @Override
  public String evaluate(String path, String[] parameters) throws CacheException {
    if (StringUtils.isEmpty(path)) {
      return "";
    }
    File file = new File(path);
    if (!file.exists()) {
      return "";
    }
    String format = parameters != null && parameters.length > 0 && !StringUtils.isEmpty(parameters[0])
        ? parameters[0] : DEFAULT_FORMAT;
    try {
      return new SimpleDateFormat(format).format(new Date(file.lastModified()));
    } catch (IllegalArgumentException ex) {
      throw new CacheException(StringUtils.getName(this), "Invalid date format: " + format);
    }
  }
}
