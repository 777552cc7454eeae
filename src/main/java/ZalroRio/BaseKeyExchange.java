package ZalroRio;

import java.math.BigInteger;

/**
 * A key of four big integers with a comment.
 */
public abstract class BaseKeyExchange {
  protected BigInteger firstValue;
  protected BigInteger secondValue;
  protected BigInteger thirdValue;
  protected BigInteger fourthValue;
  protected String comment = "";

  public BigInteger[] getValues() {
    return new BigInteger[] {firstValue, secondValue, thirdValue, fourthValue};
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
}
