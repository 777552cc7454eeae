package ZalroRio;

/**
 * The base of the script formatters: each describes itself with an rsb:info block.
 */
public abstract class BaseFunction implements ScriptFunction {
  public abstract String describe();
}
