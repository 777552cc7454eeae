package ZalroRio;

/**
 * A formatter that a script applies to an attribute value: [attr | name(parameters)].
 */
public interface ScriptFunction {
  String evaluate(String value, String[] parameters) throws CacheException;
}
