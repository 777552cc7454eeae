package ZalroRio;

import java.util.List;

/**
 * A row a server cursor fetched, kept so that a later sp_cursor update finds it again: the
 * condition that selects it and the parameters the condition names.
 */
interface CursorRow {
  /** The WHERE condition of the row (without WHERE). */
  String getWhere();

  List<Parameter> getParameters();
}
