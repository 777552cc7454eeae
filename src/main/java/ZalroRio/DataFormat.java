/*
 * Base for the data formats, with a factory that picks one by the context's "format" value.
 * fromContext upper-cases the name, so "json" and "JSON" both give a new JsonFormat, and any name
 * other than XML, JSON, RSS, ATOM or VCARD raises a CacheException. Each result is a fresh
 * instance, not one of the shared static ones, and is initialized before its context is set, so
 * initialize cannot see the context. Subclasses call requireContext to fail with a CacheException
 * when no context is attached.
 */
package ZalroRio;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

abstract class DataFormat
{
    /**
     * Shared instances with no context set; fromContext never returns these.
     */
    public static DataFormat xmlFormat = new XmlFormat();
    public static DataFormat jsonFormat = new JsonFormat();
    public static DataFormat atomFormat = new AtomFormat();
    public static DataFormat rssFormat = new RssFormat();
    public static DataFormat vcardFormat = new VCardFormat();

    private ExecutionContext context = null;

    public static DataFormat fromContext(ExecutionContext context) throws CacheException
    {
        if (context == null)
            throw new CacheException("rsb:context", "The context cannot be null.");

        String formatName = context.getValue("format");
        DataFormat format = null;

        formatName = formatName.toUpperCase();
        if (formatName.equals("XML"))
            format = new XmlFormat();
        else if (formatName.equals("JSON"))
            format = new JsonFormat();
        else if (formatName.equals("RSS"))
            format = new RssFormat();
        else if (formatName.equals("ATOM"))
            format = new AtomFormat();
        else if (formatName.equals("VCARD"))
            format = new VCardFormat();

        if (format == null)
           throw new CacheException("rsb:format", "Unable to read the item from the file. The format of the file is not supported.");

        format.initialize();                 
        format.setContext(context);

        return format;
    }

    void setContext(ExecutionContext context)
    {
        this.context = context;
    }

    ExecutionContext getContext()
    {
        return this.context;
    }

    public abstract void read(InputStreamReader reader) throws CacheException;
    public abstract void write(OutputStreamWriter writer) throws CacheException;
    public abstract void initialize();

    protected void requireContext() throws CacheException
    {
        if (getContext() == null)
            throw new CacheException("rsb:context", "Cannot retrieve the execution context.");
    } 
}
