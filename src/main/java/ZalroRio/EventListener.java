/*
 * A callback that receives an event as an integer code and a message.
 */
package ZalroRio;

public interface EventListener {
   void onEvent(int code, String message);
}
