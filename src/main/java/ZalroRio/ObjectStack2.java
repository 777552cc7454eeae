package ZalroRio;

import java.util.Vector;

/**
 * Implements a generic object stack.
 */
public class ObjectStack2 {

  /**
   * The top of the stack is the last vector element.
   */
  private Vector items = new Vector();

  /**
  * Pushes the given value onto the stack.
  */
  public void push(Object value) {
    items.add(value);
  }

  /**
  * Pops an object off the top of the stack.
  */
  public Object pop() {
    // Popping or peeking an empty stack throws DecodeException 3501 rather than returning null.
    if (isEmpty()) {
      throw new DecodeException(3501, "Stack is empty.");
    }
    Object value = items.get(size() - 1);
    items.removeElementAt(size() - 1);
    return value;
  }

  /**
  * Returns the item at the top of the stack.
  */
  public Object peek() {
    if (isEmpty()) {
      throw new DecodeException(3501, "Stack is empty.");
    }
    return items.get(size() - 1);
  }

  /**
  * Returns the current size of the stack.
  */
  public int size() {
    return items.size();
  }

  /**
  * Returns true if the stack is empty, false otherwise.
  */
  public boolean isEmpty() {
    return size() == 0;
  }

  /**
  * Clears all the items from the stack.
  */
  public void clear() {
    items.clear();
  }

  /**
  * Returns the item at the given index from the top of the stack.
  */
  public Object peekAt(int index) {
    // peekAt(0) equals peek(). An index at or beyond size() fails in Vector.get.
    return items.get(size() - index - 1);
  }

}
