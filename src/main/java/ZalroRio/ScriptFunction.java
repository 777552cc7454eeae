package ZalroRio;

/**
 * A formatter that a script applies to an attribute value: [attr | name(parameters)].
 *
 * A formatter implements one of the two members: the one-value form (most formatters), or the
 * all-values form (evaluateAll) for formatters that work on the whole list of a multi-valued attribute
 * (implode). Each default passes on to the other form, so the engine may call either.
 */
public interface ScriptFunction {
  /** The value (null when the attribute is not set) formatted with the parameters. */
  default String evaluate(String value, String[] parameters) throws CacheException {
    return evaluateAll(value == null ? null : new String[] {value}, parameters);
  }

  /** All the attribute's values (null when it is not set) formatted with the parameters. */
  default String evaluateAll(String[] values, String[] parameters) throws CacheException {
    return evaluate(values == null || values.length == 0 ? null : values[0], parameters);
  }
}
