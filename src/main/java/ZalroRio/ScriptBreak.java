package ZalroRio;

/**
 * Stops the running script without an error: rsb:info when the script is asked for its
 * @info rows, and a condition with action="break" that does not hold.
 */
class ScriptBreak extends RuntimeException {
  ScriptBreak() {
    super(null, null, false, false);
  }
}
