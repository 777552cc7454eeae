package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag attribute value: text with [expressions] in it. An expression names an attribute,
 * "[attr]" in the current item or "[item.attr]" in a named item, and may pass its values
 * through formatters: "[name | regexmatch('^a.*') | htmlencode]". Formatter arguments are
 * quoted text, [nested expressions] or plain words. Brackets inside quotes are text; outside
 * them "\[" and "\]" stand for the characters themselves.
 */
public class ScriptExpression {
  private final String text;
  private final ScriptNode node;
  /** Literal Strings and Expr parts, in order. */
  private final List<Object> parts = new ArrayList<>();
  private boolean dynamic = false;

  public ScriptExpression(String text, ScriptNode node) throws ScriptException {
    this.text = text == null ? "" : text;
    this.node = node;
    parse();
  }

  /** Whether the value has expressions in it (and so may change between evaluations). */
  public boolean isDynamic() {
    return dynamic;
  }

  public String getText() {
    return text;
  }

  public String evaluate(RssContext context) throws CacheException {
    if (!dynamic) {
      return parts.isEmpty() ? "" : (String) parts.get(0);
    }
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (part instanceof String) {
        sb.append((String) part);
      } else {
        sb.append(((Expr) part).evaluate(context));
      }
    }
    return sb.toString();
  }

  private String tagName() {
    return node == null ? "expression" : node.getName();
  }

  private ScriptException error(String message) {
    return new ScriptException(tagName(), message + " [" + text + "]", node);
  }

  private void parse() throws ScriptException {
    StringBuilder literal = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char ch = text.charAt(i);
      if (ch == '\\' && i + 1 < text.length() && "[]\\".indexOf(text.charAt(i + 1)) >= 0) {
        literal.append(text.charAt(i + 1));
        i += 2;
      } else if (ch == '[') {
        int end = findClose(text, i);
        if (end < 0) {
          throw error("The expression has no closing ']'.");
        }
        if (literal.length() > 0) {
          parts.add(literal.toString());
          literal.setLength(0);
        }
        parts.add(parseExpr(text.substring(i + 1, end)));
        dynamic = true;
        i = end + 1;
      } else {
        literal.append(ch);
        i++;
      }
    }
    if (literal.length() > 0 || parts.isEmpty()) {
      parts.add(literal.toString());
    }
  }

  /** The index of the ']' that closes the '[' at open, skipping quoted text and nested brackets. */
  private static int findClose(String s, int open) {
    return indexOutside(s, open + 1, ']', "[", "]");
  }

  /** Splits at each separator that is outside quotes, brackets and parentheses. */
  private static List<String> split(String s, char separator) {
    List<String> pieces = new ArrayList<>();
    int start = 0;
    for (int j; (j = indexOutside(s, start, separator, "[(", "])")) >= 0; start = j + 1) {
      pieces.add(s.substring(start, j));
    }
    pieces.add(s.substring(start));
    return pieces;
  }

  /**
   * The index of the first target at or after from that is outside quoted text and outside the
   * pairs the opens and closes characters nest, or -1. A backslash escapes the character after it.
   */
  private static int indexOutside(String s, int from, char target, String opens, String closes) {
    int depth = 0;
    char quote = 0;
    for (int j = from; j < s.length(); j++) {
      char ch = s.charAt(j);
      if (ch == '\\') {
        j++;
      } else if (quote != 0) {
        if (ch == quote) {
          quote = 0;
        }
      } else if (ch == '\'' || ch == '"') {
        quote = ch;
      } else if (ch == target && depth == 0) {
        return j;
      } else if (opens.indexOf(ch) >= 0) {
        depth++;
      } else if (closes.indexOf(ch) >= 0) {
        depth--;
      }
    }
    return -1;
  }

  private static boolean isQuoted(String s) {
    return s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"')
        && s.charAt(s.length() - 1) == s.charAt(0);
  }

  private static String unquote(String s) {
    StringBuilder sb = new StringBuilder();
    for (int j = 1; j < s.length() - 1; j++) {
      char ch = s.charAt(j);
      if (ch == '\\' && j + 1 < s.length() - 1) {
        char next = s.charAt(++j);
        sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  private Expr parseExpr(String body) throws ScriptException {
    List<String> pieces = split(body, '|');
    Expr expr = new Expr();
    String ref = pieces.get(0).trim();
    if (ref.isEmpty()) {
      throw error("The expression names no attribute.");
    }
    if (isQuoted(ref)) {
      expr.literal = unquote(ref);
    } else {
      expr.ref = ref;
    }
    for (int p = 1; p < pieces.size(); p++) {
      String call = pieces.get(p).trim();
      String name = call;
      List<Object> args = new ArrayList<>();
      int paren = call.indexOf('(');
      if (paren >= 0) {
        if (!call.endsWith(")")) {
          throw error("The formatter call " + call + " has no closing ')'.");
        }
        name = call.substring(0, paren).trim();
        String inside = call.substring(paren + 1, call.length() - 1);
        if (!inside.trim().isEmpty()) {
          for (String arg : split(inside, ',')) {
            arg = arg.trim();
            if (isQuoted(arg)) {
              args.add(unquote(arg));
            } else if (arg.startsWith("[") && arg.endsWith("]")) {
              args.add(new ScriptExpression(arg, node));
            } else {
              args.add(arg);
            }
          }
        }
      }
      ScriptFunction formatter = ScriptRegistry.createFormatter(name);
      if (formatter == null) {
        throw error("Unknown formatter '" + name + "'.");
      }
      expr.names.add(name);
      expr.formatters.add(formatter);
      expr.arguments.add(args);
    }
    return expr;
  }

  /** One [ ... ] part: the attribute (or quoted text) and its formatters. */
  private final class Expr {
    String ref;
    String literal;
    final List<String> names = new ArrayList<>();
    final List<ScriptFunction> formatters = new ArrayList<>();
    final List<List<Object>> arguments = new ArrayList<>();

    String evaluate(RssContext context) throws CacheException {
      String[] values = literal != null ? new String[] {literal} : context.lookupValues(ref);
      if (formatters.isEmpty()) {
        return values == null || values.length == 0 ? "" : values[0];
      }
      String result = null;
      for (int f = 0; f < formatters.size(); f++) {
        List<Object> args = arguments.get(f);
        String[] params = new String[args.size()];
        for (int a = 0; a < params.length; a++) {
          Object arg = args.get(a);
          params[a] = arg instanceof ScriptExpression
              ? ((ScriptExpression) arg).evaluate(context) : (String) arg;
        }
        try {
          result = formatters.get(f).evaluateAll(values, params);
        } catch (CacheException ex) {
          throw ex;
        } catch (RuntimeException ex) {
          throw new ScriptException(names.get(f), "The formatter " + names.get(f)
              + " failed: " + ex.getMessage(), node);
        }
        values = result == null ? null : new String[] {result};
      }
      return result == null ? "" : result;
    }
  }
}
