/*
 * Caches one ClassLoader per class name in a single shared instance, creating a
 * ResourceClassLoader the first time a name is looked up and returning that same loader on later
 * lookups. The static register and get methods delegate to that instance, and put and load share
 * one lock so that a lookup and its insertion happen as one step.
 */
package ZalroRio;

import java.io.IOException;
import java.util.Hashtable;

class ClassLoaderCache
{
    private static final ClassLoaderCache INSTANCE = new ClassLoaderCache();
    private Hashtable loaders = new Hashtable();
    private Object lock = new Object();

    public static ClassLoaderCache getInstance()
    {
        return INSTANCE;
    }

    public static void register(String className, ClassLoader loader)
    {
        getInstance().put(className, loader);
    }

    public static ClassLoader get(String className) throws IOException
    {
        return getInstance().load(className);
    }

    private ClassLoaderCache()
    {
    }

    public void put(String className, ClassLoader loader)
    {
        synchronized (this.lock) {
            this.loaders.put(className, loader);
        }
    }

    public ClassLoader load(String className) throws IOException
    {
        synchronized (this.lock)
        {
            ClassLoader loader = (ClassLoader)this.loaders.get(className);
            if (loader == null)
            {
                loader = new ResourceClassLoader(className, getClass().getClassLoader());
                // put takes the same lock again, which Java permits because monitors are
                // reentrant, so no other thread can insert a loader for this name between the miss
                // and the store.
                put(className, loader);
            }
            return loader;
        }
    }
}
