package ZalroRio;

/**
 * The logical operators of a WHERE clause. The order is the precedence the parser takes from
 * the ordinals (SqlSelect.parseCriteriaExpr): NOT binds tightest, then AND, then OR; an open
 * parenthesis is never applied by another operator.
 */
public enum OperatorType {
  Not,
  And,
  Or,
  OpenParens,
  CloseParens,
  Unknown
}
