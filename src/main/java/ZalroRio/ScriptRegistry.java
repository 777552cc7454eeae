package ZalroRio;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the names scripts use to the code that runs them: rsb: tag names to tag classes,
 * formatter names to formatter classes, SQL function names to function classes, and
 * operation names (rsb:call op="...") to operation classes. Names are not case-sensitive.
 * Each lookup makes a new instance.
 */
public final class ScriptRegistry {
  private static final Map<String, Class<? extends Visitor>> TAGS = new LinkedHashMap<>();
  private static final Map<String, Class<? extends ScriptFunction>> FORMATTERS = new LinkedHashMap<>();
  private static final Map<String, Class<? extends SqlFunction>> SQL_FUNCTIONS = new LinkedHashMap<>();
  private static final Map<String, Class<? extends ItemReference>> OPERATIONS = new LinkedHashMap<>();

  static {
    // rsb: tags
    registerTag("script", ScriptTag.class);
    registerTag("info", InfoTag.class);
    registerTag("call", CallTag.class);
    registerTag("push", PushTag.class);
    registerTag("set", SetTag.class);
    registerTag("equals", EqualsTag.class);
    registerTag("notequals", NotEqualsTag.class);
    registerTag("check", CheckTag.class);
    registerTag("match", ValueMatcher.class);
    registerTag("else", ElseTag.class);
    registerTag("cache", CacheStore.class);

    // formatters: [attr | name(parameters)]
    registerFormatter("regexmatch", RegexMatchFunction.class);
    registerFormatter("filename", FileNameFormatter.class);
    registerFormatter("filesize", FileSizeFunction.class);
    registerFormatter("monthname", MonthNameFormatter.class);
    registerFormatter("htmlencode", HtmlEncodeFunction.class);
    registerFormatter("implode", ImplodeFormatter.class);
    registerFormatter("pathextension", PathExtensionFormatter.class);
    registerFormatter("lastmodified", DefaultLastModifiedFormatter.class);

    // SQL scalar functions
    registerSqlFunction("ATN2", Atan2Function.class);

    // operations: rsb:call op="name" (the data source's operations register here)
    registerOperation("magentoadoSelect", MagentoadoSelect.class);
    registerOperation("magentoadoInsert", MagentoadoInsert.class);
    registerOperation("magentoadoUpdate", MagentoadoUpdate.class);
    registerOperation("magentoadoDelete", MagentoadoDelete.class);
    registerOperation("magentoadoTestConnection", MagentoadoTestConnection.class);
    registerOperation("magentoadoExecuteOperation", MagentoadoExecuteOperation.class);
    // the driver's own operations over a MetadataConnection
    registerOperation("executequery", QueryHelper.class);
    registerOperation("executeprocedure", ProcedureCommand.class);
    registerOperation("gettablecolumns", TableColumnLoader.class);
  }

  private ScriptRegistry() {
  }

  private static String key(String name) {
    return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
  }

  public static void registerTag(String name, Class<? extends Visitor> tag) {
    TAGS.put(key(name), tag);
  }

  public static void registerFormatter(String name, Class<? extends ScriptFunction> formatter) {
    FORMATTERS.put(key(name), formatter);
  }

  public static void registerSqlFunction(String name, Class<? extends SqlFunction> function) {
    SQL_FUNCTIONS.put(key(name), function);
  }

  public static void registerOperation(String name, Class<? extends ItemReference> operation) {
    OPERATIONS.put(key(name), operation);
  }

  /** The tag object for an rsb: element (its name without the prefix), or null when unknown. */
  static Visitor createTag(String name, ScriptNode node) throws CacheException {
    Class<? extends Visitor> type = TAGS.get(key(name));
    return type == null ? null : newInstance(type, node);
  }

  /** A formatter, or a SQL function used as one; null when the name is unknown. */
  public static ScriptFunction createFormatter(String name) throws CacheException {
    Class<? extends ScriptFunction> type = FORMATTERS.get(key(name));
    if (type != null) {
      return newInstance(type, null);
    }
    return createSqlFunction(name);
  }

  public static SqlFunction createSqlFunction(String name) throws CacheException {
    Class<? extends SqlFunction> type = SQL_FUNCTIONS.get(key(name));
    return type == null ? null : newInstance(type, null);
  }

  public static ItemReference createOperation(String name) throws CacheException {
    Class<? extends ItemReference> type = OPERATIONS.get(key(name));
    return type == null ? null : newInstance(type, null);
  }

  /** The name the formatter or function is registered under (its class name otherwise). */
  public static String nameOf(Object formatter) {
    Class<?> type = formatter.getClass();
    for (Map<String, ? extends Class<?>> map : new Map[] {FORMATTERS, SQL_FUNCTIONS, OPERATIONS}) {
      for (Map.Entry<String, ? extends Class<?>> e : map.entrySet()) {
        if (e.getValue() == type) {
          return e.getKey();
        }
      }
    }
    return type.getSimpleName().toLowerCase(Locale.ROOT);
  }

  private static <T> T newInstance(Class<T> type, ScriptNode node) throws CacheException {
    try {
      if (node == null) {
        return type.getDeclaredConstructor().newInstance();
      }
      Constructor<T> ctor = type.getDeclaredConstructor(ScriptNode.class);
      return ctor.newInstance(node);
    } catch (InvocationTargetException ex) {
      if (ex.getCause() instanceof RuntimeException) {
        throw (RuntimeException) ex.getCause();
      }
      throw new CacheException(type.getSimpleName(), String.valueOf(ex.getCause()));
    } catch (ReflectiveOperationException ex) {
      throw new CacheException(type.getSimpleName(), "Cannot create " + type.getName() + ": " + ex);
    }
  }
}
