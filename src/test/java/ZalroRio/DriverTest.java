package ZalroRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver connection's parts that stand alone until the driver-core ring compiles: the
 * connection-string text its Other/RuntimeSettings properties are read from, and its log.
 */
class DriverTest {
  /** Other=... and RuntimeSettings text: quoted values keep ';', '=' and doubled quotes. */
  @Test
  void connectionPropertiesFromText() {
    Hashtable p = PropertyParser.parse(" BaseApiUrl = http://127.0.0.1:8080 ;OAuthClientId=\"a;b=c\";"
        + "Other='x=''1'''; Verbosity=3;Flag");
    assertEquals("http://127.0.0.1:8080", p.get("BaseApiUrl"));
    assertEquals("a;b=c", p.get("OAuthClientId"));
    assertEquals("x='1'", p.get("Other"));
    assertEquals("3", p.get("Verbosity"));
    assertEquals("", p.get("Flag"));
    assertThrows(CacheException.class, () -> PropertyParser.parse("Location=\"/tmp;x"));
    assertThrows(CacheException.class, () -> PropertyParser.parse("Location=\"/tmp\" x"));
  }

  /** The connection's log keeps its verbosity, starts anew past its size, or goes to a sink. */
  @Test
  void connectionLog(@TempDir Path dir) throws Exception {
    String path = dir.resolve("driver.log").toString();
    LogManager log = LogManager.create(path, 2, "1KB");
    LogManager.get(log.getHandle()).log(2, "[Connection: {0}]\t{1}", new String[] {"7", "Opened"});
    LogManager.get(log.getHandle()).log(3, "[Connection: {0}]\t{1}", new String[] {"7", "detail"});
    String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    assertTrue(text.contains("[Connection: 7]\tOpened"));
    assertFalse(text.contains("detail"));
    for (int i = 0; i < 40; i++) {
      log.log(1, "line {0} of the connection log", new String[] {"" + i});
    }
    assertTrue(new File(path + ".1").exists());
    assertTrue(new File(path).length() <= 1024 + 100);

    LogManager.close(log.getHandle());
    assertThrows(CacheException.class, () -> LogManager.get(log.getHandle()));

    List<String> lines = new ArrayList<String>();
    LogManager sunk = LogManager.create("sinkevent://c1", 3, "");
    sunk.setSink((level, line) -> lines.add(level + ":" + line));
    sunk.log(1, "Closed {0} connection.", new String[] {"Magento"});
    assertEquals(1, lines.size());
    assertTrue(lines.get(0).startsWith("1:") && lines.get(0).endsWith("Closed Magento connection."));
    assertThrows(CacheException.class, () -> LogManager.create(path, 1, "ten MB"));
  }
}
