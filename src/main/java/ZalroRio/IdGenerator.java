package ZalroRio;

import java.util.UUID;

/** Makes the ids that tell connections apart (the key a connection is pooled under). */
public class IdGenerator {
  private IdGenerator() {
  }

  /** A new random id, unique for all practical purposes. */
  public static String newId() {
    return UUID.randomUUID().toString();
  }
}
