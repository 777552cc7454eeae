package ZalroRio;

/**
 * What a CodecCore reports its status to (CodecFacade).
 */
public interface CodecHandler {
  void notifyListener(int statusCode, String message);
}
