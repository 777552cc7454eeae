package ZalroRio;

import java.util.List;

/** Helpers that turn statement values into what a query needs. */
public class ValueConverter {
  private ValueConverter() {
  }

  /** The parameter bound to the name (@1, @name; the leading @ and the case do not matter), or null. */
  public static Parameter findParameter(List<Parameter> parameters, String name) {
    if (parameters == null || name == null) {
      return null;
    }
    String wanted = name.startsWith("@") ? name.substring(1) : name;
    for (Parameter p : parameters) {
      String have = p.name == null ? "" : p.name.startsWith("@") ? p.name.substring(1) : p.name;
      if (have.equalsIgnoreCase(wanted)) {
        return p;
      }
    }
    return null;
  }
}
