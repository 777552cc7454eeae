/*
 * Returns the extension of the file name that FileNameFormatter takes from the value, from its
 * last dot onward and including that dot, so a.tar.gz gives .gz. An empty value, or a name with no
 * dot, gives the empty string.
 */
package ZalroRio;

public class PathExtensionFormatter extends BaseFunction
  implements ScriptFunction
{
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtils.getName(this) + "()]' " + "desc='Returns the file extension from the path represented by the attribute value.'>" + "<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />" + "<output desc=\"\"The extension of the file; i.e., '.htm'.\"\"/>" + "</rsb:info>";
  }
  
  @Override
  public String evaluate(String value, String[] attr)
    throws CacheException
  {
    if (StringUtils.isNullOrEmpty(value))
    {
      return "";
    }
  
    FileNameFormatter fileNameFormatter = new FileNameFormatter();
    String fileName = fileNameFormatter.evaluate(value, null);

    int index = fileName.lastIndexOf('.');

    if (index < 0)
    {
      return "";
    }

    return fileName.substring(index);
  }
}
