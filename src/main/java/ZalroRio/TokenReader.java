package ZalroRio;

import java.util.ArrayList;

/**
 * The SQL tokenizer and the parser's cursor over its tokens.
 *
 * Tokens: names (keywords are names too), names in [brackets], `backticks` or "double quotes",
 * dotted names joined into one token ("t.a", "[s].[t]", "t.*"), 'strings' ('' inside),
 * numbers (a sign directly before a digit belongs to the number where a value is expected),
 * the operators = != <> < > <= >= := ( ) , . + - / % || and the parameters ? and @name.
 * "*" is a name (SELECT *, COUNT(*)).
 * "-- ..." and "/* ... *&#47;" are Comment tokens. A last ';' ends the statement.
 *
 * The cursor starts before the first token: next() moves to it. current() is the last token
 * read, peek() the one after it, pushBack() steps back one. nestingLevel is the number of
 * parentheses open before the current token.
 */
public class TokenReader {
  private final String sql;
  private int offset = 0;
  private final ArrayList<Token> tokens = new ArrayList<Token>();
  private final ArrayList<Integer> levels = new ArrayList<Integer>();
  private int depth = 0;
  private int position = -1;
  private boolean ended = false;

  /** The number of '(' not yet closed before the current token. */
  public int nestingLevel = 0;

  public TokenReader(String sql) {
    this.sql = sql == null ? "" : sql;
  }

  public String getText() {
    return this.sql;
  }

  public Token current() {
    if (this.position < 0) {
      return Token.NONE;
    }
    return this.tokens.get(this.position);
  }

  public Token peek() {
    fill(this.position + 1);
    return this.tokens.get(Math.min(this.position + 1, this.tokens.size() - 1));
  }

  public Token next() {
    fill(this.position + 1);
    if (this.position < this.tokens.size() - 1) {
      this.position++;
    }
    this.nestingLevel = this.levels.get(this.position);
    return this.tokens.get(this.position);
  }

  public void pushBack() {
    if (this.position >= 0) {
      this.position--;
    }
    this.nestingLevel = this.position < 0 ? 0 : this.levels.get(this.position);
  }

  /** Reads the next token, which must be s (any case). */
  public Token expect(String s) {
    Token token = next();
    if (!token.equals(s)) {
      throw error(Messages.format("Expected '{0}'. Found: '{1}'.", s, describe(token)));
    }
    return token;
  }

  /** Reads the next token, which must be the keyword s. */
  public Token expectKeyword(String s) {
    Token token = next();
    if (!token.isKeyword(s)) {
      throw error(Messages.format("Expected keyword '{0}'. Found: '{1}'.", s, describe(token)));
    }
    return token;
  }

  /** Reads the next token, which must be the symbol s. */
  public Token expectToken(String s) {
    Token token = next();
    if (!token.isSymbol(s)) {
      throw error(Messages.format("Expected '{0}'. Found: '{1}'.", s, describe(token)));
    }
    return token;
  }

  /** The parser's error for this statement. */
  public SqlException error(String message) {
    return new SqlException("SqlException", message);
  }

  /** The token as an error message names it: its text, or "end of statement". */
  static String describe(Token token) {
    return token.isEnd() ? "end of statement" : token.text;
  }

  /** A value as SQL: 'string', number, NULL, a parameter or a quoted name. */
  public static String formatValue(Token value, Replacement crepl) {
    if (value == null) {
      return "NULL";
    }
    switch (value.type) {
      case Str:
        if (!value.quoted) {
          return value.text;
        }
        return "'" + value.text.replace("'", "''") + "'";
      case Null:
        return "NULL";
      case Identifier:
        if (value.isParameter()) {
          return crepl.formatParameter(value.text);
        }
        if (value.text.startsWith("@@")) {
          return value.text;
        }
        return crepl.translate(value.text);
      default:
        return value.text;
    }
  }

  private void fill(int index) {
    while (this.tokens.size() <= index && !this.ended) {
      this.levels.add(this.depth);
      Token token = readToken();
      if (token.isEnd()) {
        this.ended = true;
      } else if (token.isSymbol("(")) {
        this.depth++;
      } else if (token.isSymbol(")")) {
        this.depth--;
      }
      this.tokens.add(token);
    }
  }

  private Token readToken() {
    int n = this.sql.length();
    while (this.offset < n && Character.isWhitespace(this.sql.charAt(this.offset))) {
      this.offset++;
    }
    if (this.offset >= n) {
      return new Token("", TokenType.End);
    }
    char c = this.sql.charAt(this.offset);
    int start = this.offset;

    if (c == '-' && this.sql.startsWith("--", this.offset)) {
      int end = this.sql.indexOf('\n', this.offset);
      end = end < 0 ? n : end;
      this.offset = end;
      return new Token(this.sql.substring(start + 2, end).trim(), TokenType.Comment);
    }
    if (c == '/' && this.sql.startsWith("/*", this.offset)) {
      int end = this.sql.indexOf("*/", this.offset + 2);
      if (end < 0) {
        throw error(Messages.format("Unclosed comment starting at position {0}.", start));
      }
      this.offset = end + 2;
      return new Token(this.sql.substring(start + 2, end).trim(), TokenType.Comment);
    }
    if (c == ';') {
      int rest = this.offset + 1;
      while (rest < n && Character.isWhitespace(this.sql.charAt(rest))) {
        rest++;
      }
      if (rest >= n) {
        this.offset = n;
        return new Token("", TokenType.End);
      }
      this.offset++;
      return new Token(";", TokenType.Operator);
    }
    if (c == '\'') {
      return new Token(readQuoted('\'', '\'', "string"), true, TokenType.Str);
    }
    if (c == '[' || c == '`' || c == '"' || isNameStart(c)) {
      return readName();
    }
    if (Character.isDigit(c) || (c == '.' && this.offset + 1 < n && Character.isDigit(this.sql.charAt(this.offset + 1)))) {
      return new Token(readNumber(), TokenType.Number);
    }
    if ((c == '-' || c == '+') && this.offset + 1 < n && Character.isDigit(this.sql.charAt(this.offset + 1))
        && expectsValue()) {
      this.offset++;
      String number = readNumber();
      return new Token(c == '-' ? "-" + number : number, TokenType.Number);
    }
    if (c == '?') {
      this.offset++;
      return new Token(Token.PARAMETER, TokenType.Operator);
    }
    if (c == '*') {
      this.offset++;
      return new Token("*", TokenType.Identifier);
    }
    String[] twoChar = { "<=", ">=", "<>", "!=", "||", ":=" };
    for (String op : twoChar) {
      if (this.sql.startsWith(op, this.offset)) {
        this.offset += 2;
        return new Token(op, TokenType.Operator);
      }
    }
    if ("=<>(),.+-/%".indexOf(c) >= 0) {
      this.offset++;
      return new Token(String.valueOf(c), TokenType.Operator);
    }
    throw error(Messages.format("Unexpected character '{0}' at position {1}.", String.valueOf(c), start));
  }

  /** True when the token before is not a value, so a following sign belongs to a number. */
  private boolean expectsValue() {
    if (this.tokens.isEmpty()) {
      return true;
    }
    Token last = this.tokens.get(this.tokens.size() - 1);
    if (last.type == TokenType.Operator) {
      return !last.text.equals(")") && !last.text.equals(Token.PARAMETER);
    }
    return last.type == TokenType.Identifier && !last.quoted && isValueKeyword(last.text);
  }

  private static boolean isValueKeyword(String word) {
    return NameUtils.isOneOf(word, "SELECT", "WHERE", "AND", "OR", "NOT", "LIKE", "IN", "IS", "BY", "LIMIT", "OFFSET",
        "VALUES", "SET", "THEN", "ELSE", "WHEN", "HAVING", "ON", "TOP", "RETURN", "ESCAPE");
  }

  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '$';
  }

  private static boolean isNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
  }

  private String readNumber() {
    int n = this.sql.length();
    int start = this.offset;
    while (this.offset < n && Character.isDigit(this.sql.charAt(this.offset))) {
      this.offset++;
    }
    if (this.offset < n && this.sql.charAt(this.offset) == '.') {
      this.offset++;
      while (this.offset < n && Character.isDigit(this.sql.charAt(this.offset))) {
        this.offset++;
      }
    }
    if (this.offset < n && (this.sql.charAt(this.offset) == 'e' || this.sql.charAt(this.offset) == 'E')) {
      int mark = this.offset;
      this.offset++;
      if (this.offset < n && (this.sql.charAt(this.offset) == '+' || this.sql.charAt(this.offset) == '-')) {
        this.offset++;
      }
      if (this.offset < n && Character.isDigit(this.sql.charAt(this.offset))) {
        while (this.offset < n && Character.isDigit(this.sql.charAt(this.offset))) {
          this.offset++;
        }
      } else {
        this.offset = mark;
      }
    }
    return this.sql.substring(start, this.offset);
  }

  /** Reads a quoted run starting at the open quote; a doubled close quote stands for itself. */
  private String readQuoted(char open, char close, String what) {
    int start = this.offset;
    int n = this.sql.length();
    StringBuilder sb = new StringBuilder();
    this.offset++;
    while (true) {
      if (this.offset >= n) {
        throw error(Messages.format("Unclosed quotation mark in the {0} starting at position {1}: {2}",
            what, start, this.sql.substring(start)));
      }
      char c = this.sql.charAt(this.offset);
      if (c == close) {
        if (this.offset + 1 < n && this.sql.charAt(this.offset + 1) == close) {
          sb.append(close);
          this.offset += 2;
          continue;
        }
        this.offset++;
        return sb.toString();
      }
      sb.append(c);
      this.offset++;
    }
  }

  /** A name, or a dotted run of names, as one Identifier token. */
  private Token readName() {
    StringBuilder text = new StringBuilder();
    boolean quoted;
    while (true) {
      char c = this.sql.charAt(this.offset);
      if (c == '[') {
        text.append(readQuoted('[', ']', "name"));
        quoted = true;
      } else if (c == '`') {
        text.append(readQuoted('`', '`', "name"));
        quoted = true;
      } else if (c == '"') {
        text.append(readQuoted('"', '"', "name"));
        quoted = true;
      } else if (c == '*') {
        text.append('*');
        this.offset++;
        quoted = false;
      } else {
        int start = this.offset;
        while (this.offset < this.sql.length() && isNamePart(this.sql.charAt(this.offset))) {
          this.offset++;
        }
        text.append(this.sql, start, this.offset);
        quoted = false;
      }
      // A dot directly followed by another name part continues the name.
      if (this.offset + 1 < this.sql.length() && this.sql.charAt(this.offset) == '.' && c != '*') {
        char after = this.sql.charAt(this.offset + 1);
        if (isNameStart(after) || after == '[' || after == '`' || after == '"' || after == '*') {
          text.append('.');
          this.offset++;
          continue;
        }
      }
      break;
    }
    String word = text.toString();
    if (!quoted && word.indexOf('.') < 0) {
      if (word.equalsIgnoreCase("NULL")) {
        return new Token(word, TokenType.Null);
      }
      if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE")) {
        return new Token(word, TokenType.Bool);
      }
    }
    return new Token(word, quoted, TokenType.Identifier);
  }
}
