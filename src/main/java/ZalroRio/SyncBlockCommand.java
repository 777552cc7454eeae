package ZalroRio;

import java.util.regex.Pattern;

/**
 * A command whose text is an updategram (XML of sync blocks, see SyncParser) rather than SQL.
 * The executor runs each operation of each block as its own INSERT, UPDATE or DELETE.
 */
public class SyncBlockCommand {
  private static final Pattern SYNC_TAG = Pattern.compile("<([\\w.-]+:)?sync[\\s/>]", Pattern.CASE_INSENSITIVE);

  private final String text;

  public SyncBlockCommand(String text) {
    this.text = text;
  }

  public String getText() {
    return this.text;
  }

  /** Whether the command text is an updategram: XML holding at least one sync element. */
  public static boolean isSyncText(String text) {
    return text != null && text.trim().startsWith("<") && SYNC_TAG.matcher(text).find();
  }
}
