package ZalroRio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the files that lie on the class path (scripts bundled in the driver's jar, named by a
 * "jar:" Location): their text, whether they exist, and the files of a class-path folder.
 */
public class ResourceLoader {
  private ResourceLoader() {
  }

  private static ClassLoader loader() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl != null ? cl : ResourceLoader.class.getClassLoader();
  }

  private static String trim(String name) {
    String n = name.replace('\\', '/');
    while (n.startsWith("/")) {
      n = n.substring(1);
    }
    return n;
  }

  /** The UTF-8 text of a class-path file. */
  public static String readText(String name) throws CacheException {
    try (InputStream in = loader().getResourceAsStream(trim(name))) {
      if (in == null) {
        throw new CacheException("ResourceLoader", "The resource " + name + " was not found on the class path.");
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new CacheException("ResourceLoader", "Unable to read the resource " + name + ": " + ex.getMessage());
    }
  }

  public static boolean exists(String name) {
    return loader().getResource(trim(name)) != null;
  }

  /** The class-path names ("folder/file") of the files directly in a class-path folder. */
  public static String[] list(String folder) throws CacheException {
    String dir = trim(folder);
    if (dir.length() > 0 && !dir.endsWith("/")) {
      dir = dir + "/";
    }
    List<String> names = new ArrayList<String>();
    try {
      Enumeration<URL> urls = loader().getResources(dir);
      while (urls.hasMoreElements()) {
        URL url = urls.nextElement();
        if ("file".equals(url.getProtocol())) {
          File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
          for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && !names.contains(dir + files[i].getName())) {
              names.add(dir + files[i].getName());
            }
          }
        } else if ("jar".equals(url.getProtocol())) {
          JarURLConnection con = (JarURLConnection) url.openConnection();
          con.setUseCaches(false);
          try (JarFile jar = con.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
              String entry = entries.nextElement().getName();
              String rest = entry.startsWith(dir) ? entry.substring(dir.length()) : null;
              if (rest != null && rest.length() > 0 && rest.indexOf('/') < 0 && !names.contains(entry)) {
                names.add(entry);
              }
            }
          }
        }
      }
    } catch (IOException ex) {
      throw new CacheException("ResourceLoader", "Unable to list the resources of " + folder + ": " + ex.getMessage());
    }
    return names.toArray(new String[0]);
  }
}
