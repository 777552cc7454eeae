package ZalroRio;

/**
 * The message catalogue under the name the SQL parser and the driver use: format and
 * createException are ErrorMessages'.
 */
public class Messages extends ErrorMessages {
}
