package ZalroRio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Copies a compiled script kept in Settings.scripts, so that each run works on its own copy and
 * a run's state never leaks into the next one. The copy is deep (serialized and read back).
 */
public class ScriptCloner {
  private ScriptCloner() {
  }

  public static Object copy(Object script) throws CacheException {
    if (script == null) {
      return null;
    }
    if (!(script instanceof Serializable)) {
      throw new CacheException("ScriptCloner", "The cached script " + script.getClass().getName() + " cannot be copied.");
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(script);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
        return in.readObject();
      }
    } catch (IOException | ClassNotFoundException ex) {
      throw new CacheException("ScriptCloner", "Unable to copy the cached script: " + ex.getMessage());
    }
  }
}
