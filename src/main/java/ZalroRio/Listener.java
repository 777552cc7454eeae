package ZalroRio;

/**
 * Marker for an object that listens to the events of a component (see HandlerListener).
 */
public interface Listener {
}
