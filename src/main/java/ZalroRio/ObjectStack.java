package ZalroRio;

import java.util.Vector;

/**
 * A last-in, first-out stack. The top is the last element of the Vector.
 */
public class ObjectStack {
  
  public ObjectStack() {
    
  }
  
  public static final int STACK_EMPTY_CODE = 3501;
  
  /// The items in the stack.
  private Vector items = new Vector();
  
  /**
   * Inserts an item into the collection.
   */
  public void push(Object value) {
    items.add(value);
  }

  /**
   * Returns the item from the top of the stack.
   */
  public Object pop() {
    // Popping an empty stack throws with STACK_EMPTY_CODE instead of returning null. Pushed nulls
    // therefore stay distinguishable from emptiness.
    if (isEmpty()) {
      throw new ErrorCodeException(STACK_EMPTY_CODE, "Stack is empty.");
    }
    Object item = items.get(size() - 1);
    items.removeElementAt(size() - 1);
    return item;
  }

  /**
   * Returns the item from the top of the stack without removing it.
   */
  public Object peek() {
    if (isEmpty()) {
      throw new ErrorCodeException(STACK_EMPTY_CODE, "Stack is empty.");
    }
    return items.get(size() - 1);
  }

  /**
   * Returns the number of items in the collection.
   */
  public int size() {
    return items.size();
  }

  /**
   * Returns true if the list is empty.
   */
  public boolean isEmpty() {
    return this.size() == 0;
  }

  /**
   * Removes all items from the collection.
   */
  public void clear() {
    items.clear();
  }

  /**
   * Returns the stack item at the specified offset from the end of the stack.
   */
  public Object peekAt(int offset) {
    // Offset 0 is the top. With 3 items, offset 1 reads index 1. An offset outside 0..size()-1
    // throws from Vector.get.
    return items.get((size() - offset) - 1);
  }
}
