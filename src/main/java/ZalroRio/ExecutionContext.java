package ZalroRio;

import java.util.List;
import java.util.Map;

/**
 * What a DataFormat works in: named settings ("format", "title", "description"...) and the
 * items it writes out or reads in (each an ordered map of attribute name to value).
 */
interface ExecutionContext {
  String getValue(String name);

  List<Map<String, String>> getItems();
}
