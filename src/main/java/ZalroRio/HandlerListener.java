/*
 * Joins the Handler and Listener contracts into one type without adding members.
 */
package ZalroRio;

public interface HandlerListener extends Handler, Listener
{
}
