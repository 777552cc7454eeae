package ZalroRio;

/**
 * How names and parameters are written when a parse tree is printed back as SQL: the quote
 * mask for names ("[%s]" gives [name]) and the prefix of named parameters.
 */
public class Replacement {
  /** [name] quoting, @parameters. */
  public static final Replacement DEFAULT = new Replacement("[%s]", "@");
  /** `name` quoting, @parameters. */
  public static final Replacement BACKTICK = new Replacement("`%s`", "@");

  private final String openQuote;
  private final String closeQuote;
  private final String paramPrefix;

  public Replacement(String mask, String paramPrefix) {
    int at = mask.indexOf("%s");
    this.openQuote = at < 0 ? "" : mask.substring(0, at);
    this.closeQuote = at < 0 ? "" : mask.substring(at + 2);
    this.paramPrefix = paramPrefix;
  }

  /** The whole name in quotes, a close quote inside doubled. "*" stays as it is. */
  public String quoteIdentifier(String name) {
    if (name == null || name.equals("*")) {
      return name;
    }
    String inner = this.closeQuote.length() > 0 ? name.replace(this.closeQuote, this.closeQuote + this.closeQuote) : name;
    return this.openQuote + inner + this.closeQuote;
  }

  /** A possibly dotted name (schema.table, table.column, t.*) with each part quoted. */
  public String translate(String name) {
    if (name == null) {
      return null;
    }
    String[] parts = name.split("\\.", -1);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(quoteIdentifier(parts[i]));
    }
    return sb.toString();
  }

  /** A named parameter (@name) with this replacement's prefix. */
  public String formatParameter(String name) {
    if (name.startsWith("@")) {
      return this.paramPrefix + name.substring(1);
    }
    return name;
  }
}
