package ZalroRio;

/**
 * Takes the status reports of a CodecFacade.
 */
public interface CodecObserver {
  void onStatus(int statusCode, String message);
}
