package ZalroRio;

import java.util.ArrayList;

/**
 * The list of values on the right of IN / NOT IN: (1, 'a', @p).
 */
public class ValueList extends Token {
  private final ArrayList<Token> items = new ArrayList<Token>();

  public ValueList() {
    super("()", TokenType.UnquotedStr);
  }

  public void add(Token value) {
    this.items.add(value);
    this.text = toString();
  }

  public int size() {
    return this.items.size();
  }

  public Token get(int index) {
    return this.items.get(index);
  }

  @Override
  public String toSql(Replacement crepl) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < this.items.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(this.items.get(i).toSql(crepl));
    }
    return sb.append(")").toString();
  }

  @Override
  public String toString() {
    return toSql(Replacement.DEFAULT);
  }
}
