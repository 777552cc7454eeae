package ZalroRio;

/**
 * A value with a type code that writes itself to a ValueStream and reads itself back.
 * readTail reads the type code that follows the value and checks it is this value's type.
 */
abstract class TypedValue {
  protected int type;

  public abstract void writeTo(ValueStream os) throws ErrorCodeException;

  public abstract void readFrom(ValueStream is) throws ErrorCodeException;

  protected void readTail(ValueStream is) throws ErrorCodeException {
    int found = is.readType();
    if (found != type) {
      throw new ErrorCodeException(1, "Value of type " + found + " where type " + type + " was expected.");
    }
  }
}
