/*
 * Declares an exception type adding no members to ExceptionBase.
 */
package ZalroRio;

public class DefaultException extends ExceptionBase
{
}
