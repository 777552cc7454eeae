/*
 * A LastModifiedFormatter that adds nothing to the behaviour it inherits.
 */
package ZalroRio;

public class DefaultLastModifiedFormatter extends LastModifiedFormatter {
}
