package ZalroRio;

/**
 * A catalogue that gives the text to show for a message id in a domain.
 */
public interface MessageSource {
  String localize(String domain, String messageId);
}
