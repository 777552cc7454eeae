package ZalroRio;

public class PathExtensionFormatter extends BaseFormatter
  implements AttributeFormatter
{
  public String getDocumentation()
  {
    return "<rsb:info title='[rss:attr | " + StringUtils.getShortName(this) + "()]' " + "desc='Returns the file extension from the path represented by the attribute value.'>" + "<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />" + "<output desc=\"\"The extension of the file; i.e., '.htm'.\"\"/>" + "</rsb:info>";
  }
  
  @Override
  public String format(String value, String[] attr)
    throws CacheException
  {
    if (StringUtils.isNullOrEmpty(value))
    {
      return "";
    }
  
    FileNameFormatter fileNameFormatter = new FileNameFormatter();
    String fileName = fileNameFormatter.format(value, null);

    int index = fileName.lastIndexOf('.');

    if (index < 0)
    {
      return "";
    }

    return fileName.substring(index);
  }
}
