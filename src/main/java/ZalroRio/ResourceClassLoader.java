package ZalroRio;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class loader for one class: it reads the class file of that class from the parent's
 * resources when it is made, and defines its own copy of the class from those bytes. Every
 * other class is loaded by the parent. ClassLoaderCache keeps one per class name.
 */
class ResourceClassLoader extends ClassLoader {
  private final String className;
  private final byte[] classBytes;

  public ResourceClassLoader(String className, ClassLoader parent) throws IOException {
    super(parent);
    this.className = className;
    String resource = className.replace('.', '/') + ".class";
    try (InputStream in = parent.getResourceAsStream(resource)) {
      if (in == null) {
        throw new IOException("Class resource not found: " + resource);
      }
      this.classBytes = in.readAllBytes();
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!name.equals(className)) {
      return super.loadClass(name, resolve);
    }
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        c = defineClass(name, classBytes, 0, classBytes.length);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }
}
