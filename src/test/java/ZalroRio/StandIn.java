package ZalroRio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.tools.ToolProvider;

/**
 * The Magento REST stand-in (stubs/magento), compiled once and started in-process on a free port
 * of 127.0.0.1 with its data file, and driver connections to it with the data file's OAuth keys.
 */
final class StandIn implements AutoCloseable {
  static final String[] KEYS = {"OAuthClientId", "ck_magento_standin", "OAuthClientSecret", "cs_magento_standin",
      "OAuthAccessToken", "at_magento_standin", "OAuthAccessTokenSecret", "ats_magento_standin"};
  private static Class<?> type;
  private final Object server;
  final String base;

  StandIn() throws Exception {
    server = type().getMethod("start", int.class, String.class, String[].class)
        .invoke(null, 0, "stubs/magento/data.json", null);
    base = "http://127.0.0.1:" + type.getMethod("port").invoke(server);
  }

  private static synchronized Class<?> type() throws Exception {
    if (type == null) {
      Path out = Paths.get("target", "stubs-classes");
      Files.createDirectories(out);
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(),
          "stubs/magento/MagentoStandIn.java"));
      type = new URLClassLoader(new URL[] {out.toUri().toURL()}).loadClass("MagentoStandIn");
    }
    return type;
  }

  /** An open driver connection with the keys, then the (name, value) properties given, which may replace them. */
  MetadataConnection connect(String... properties) throws Exception {
    MetadataConnection connection = new MetadataConnection();
    connection.setProperty("BaseApiUrl", base);
    for (String[] pairs : new String[][] {KEYS, properties}) {
      for (int i = 0; i < pairs.length; i += 2) {
        connection.setProperty(pairs[i], pairs[i + 1]);
      }
    }
    connection.open();
    return connection;
  }

  @Override
  public void close() throws Exception {
    type.getMethod("stop").invoke(server);
  }
}
