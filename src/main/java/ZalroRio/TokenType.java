package ZalroRio;

/**
 * The kinds of token the SQL tokenizer (TokenReader) produces. Keywords are Identifier tokens;
 * TRUE/FALSE are Bool and NULL is Null. End marks the end of the statement.
 */
public enum TokenType {
  Identifier,
  Str,
  UnquotedStr,
  Number,
  Operator,
  Comment,
  Bool,
  Null,
  End
}
