package ZalroRio;

/**
 * Marker for an object that handles the events of a component (see HandlerListener).
 */
public interface Handler {
}
