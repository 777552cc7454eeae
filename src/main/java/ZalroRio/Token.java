package ZalroRio;

/**
 * One token of an SQL statement, and the value node of the parse tree (a literal, a name, a
 * parameter or an operator). text holds the token without its quotes; quoted tells that it was
 * written in quotes ('string' or a [quoted], `quoted` or "quoted" name).
 */
public class Token {
  /** The token of no token: the end of the statement. */
  public static final Token NONE = new Token("", TokenType.End);
  /** The text of the positional parameter marker. */
  public static final String PARAMETER = "?";

  public String text;
  public TokenType type;
  public boolean quoted;

  public Token(String text, TokenType type) {
    this(text, false, type);
  }

  public Token(String text, boolean quoted, TokenType type) {
    this.text = text;
    this.quoted = quoted;
    this.type = type;
  }

  /**
   * Compares the token's text with s (a keyword, a symbol or a name), ignoring case. A string
   * literal equals no keyword or symbol: its text is a value.
   */
  public boolean equals(String s) {
    return this.type != TokenType.Str && s != null && this.text != null && this.text.equalsIgnoreCase(s);
  }

  public boolean isEnd() {
    return this.type == TokenType.End;
  }

  /** A named parameter (@name) or the positional marker (?). */
  public boolean isParameter() {
    if (this.quoted || this.text == null) {
      return false;
    }
    if (this.type == TokenType.Identifier) {
      return this.text.startsWith("@") && !this.text.startsWith("@@");
    }
    return this.type == TokenType.Operator && this.text.equals(PARAMETER);
  }

  /** The unquoted word s (keywords are identifiers). */
  public boolean isKeyword(String s) {
    return this.type == TokenType.Identifier && !this.quoted && equals(s);
  }

  /** The symbol s (an operator, a parenthesis or a comma). */
  public boolean isSymbol(String s) {
    return this.type == TokenType.Operator && this.text.equals(s);
  }

  /** True when the token stands for SQL text that is printed as it is (see toSql). */
  public boolean hasExpression() {
    return this.type == TokenType.UnquotedStr;
  }

  /** The token as SQL, names quoted by the replacement. */
  public String toSql(Replacement crepl) {
    if (this.type == TokenType.UnquotedStr) {
      return this.text;
    }
    return TokenReader.formatValue(this, crepl);
  }

  @Override
  public String toString() {
    return this.text;
  }
}
