/*
 * A script function that returns the length in bytes of the file at the input path, as a string.
 */
package ZalroRio;

import java.io.File;

public class FileSizeFunction extends BaseFunction implements ScriptFunction {
   public String describe() {
      return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils.getName(this)).append("()]' desc='Returns the file size from the path represented by the attribute value.'>").append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />").append("<output desc='The size of the file.'/>").append("</rsb:info>").toString();
   }

   @Override
   public String evaluate(String input, String[] params) throws CacheException {
      if (StringUtils.isNullOrEmpty(input)) {
         // A null or empty path gives an empty string rather than a size.
         return "";
      } else {
         File file = new File(input);
         // File.length returns 0 for a path that does not exist, so a missing file reports a size
         // of "0".
         return "" + file.length();
      }
   }
}
