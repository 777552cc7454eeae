/*
 * Splits delimited text into rows of string cells held in Vectors, honoring double-quoted fields
 * with doubled quotes as escapes, and pads short rows with null. Column names come from the first
 * row or are generated as c1, c2 and so on, always in lower case with duplicates numbered.
 * readRows applies the caller-filled filter, sort-key and column-selection lists in that order,
 * then the offset and the limit, keeping any header row at the front. The header row stays in rows
 * at index 0, so every data index starts at headerOffset.
 */
package ZalroRio;

import java.util.Hashtable;
import java.util.Vector;

public class CsvParser {
   public static final String COMMA_FORMAT = "comma";
   public static final String TAB_FORMAT = "tab";
   public static final String CSV_FORMAT = "CSV";
   private static final char QUOTE_CHAR = '"';
   private static final String QUOTE_STRING = "\"";
   public static final String COMMA_DELIMITER = ",";
   public static final String TAB_DELIMITER = "\t";
   public static String LINE_SEPARATOR = System.getProperty("line.separator");
   public static final String COLUMN_PREFIX = "c";
   private String delimiter = ",";
   private String lineSeparator = CsvParser.LINE_SEPARATOR;
   private String data;
   private Vector headers;
   private Vector rows;
   private Vector filters = new Vector();
   /**
    * Holds column indexes, converted with ValueUtils.toInt, in the order the columns should appear
    * in the output.
    */
   private Vector columnSelection = new Vector();
   private Vector sortKeys = new Vector();
   private boolean hasHeader = true;

   public Vector getHeaders() {
      return this.headers;
   }

   public String getData() {
      return this.data;
   }

   public Vector getRows() {
      return this.rows;
   }

   public Vector getFilters() {
      return this.filters;
   }

   public Vector getColumnSelection() {
      return this.columnSelection;
   }

   public void setColumnSelection(Vector columnSelection) {
      this.columnSelection = columnSelection;
   }

   public Vector getSortKeys() {
      return this.sortKeys;
   }

   public boolean hasRows() {
      return this.rows.size() > 0;
   }

   public String getDelimiter() {
      return this.delimiter;
   }

   public void setDelimiter(String delimiter) {
      this.delimiter = delimiter;
   }

   public boolean isHeaderRow() {
      return this.hasHeader;
   }

   /**
    * Index of the first data row: 1 when the first row holds names, otherwise 0.
    */
   public int headerOffset() {
      return this.hasHeader ? 1 : 0;
   }

   public CsvParser(String data, String delimiter, boolean hasHeader) {
      this(data, delimiter, LINE_SEPARATOR, hasHeader);
   }

   public CsvParser(String data, String delimiter, String lineSeparator, boolean hasHeader) {
      this.delimiter = delimiter;
      this.lineSeparator = lineSeparator;
      this.data = data;
      this.hasHeader = hasHeader;
      // For example, "," with "\n" takes the character parser, while "\r\n" as the line separator
      // takes the string parser.
      if (this.delimiter.length() == 1 && this.lineSeparator.length() == 1) {
         this.rows = parseCharDelimited(data, this.delimiter.charAt(0), this.lineSeparator.charAt(0));
      } else {
         this.rows = parseStringDelimited(data, this.delimiter, this.lineSeparator);
      }

      // Names are taken after parsing because they come from the first parsed row.
      this.headers = this.normalizeHeaders(this.rows);
   }

   public Vector getSelectedColumns() {
      Vector result = new Vector();
      if (this.columnSelection.size() > 0) {
         for(int i = 0; i < this.columnSelection.size(); ++i) {
            // Each selected index is mapped to its header name, in selection order.
            result.add(this.headers.get(ValueUtils.toInt(this.columnSelection.get(i))));
         }

         return result;
      } else {
         return this.headers;
      }
   }

   public Vector readAll() throws CacheException {
      return this.readRows(0, -1);
   }

   public Vector readRows(int offset, int limit) throws CacheException {
      // Returns null rather than an empty Vector when the text held no rows at all.
      if (!this.hasRows()) {
         return null;
      } else {
         Vector result = new Vector();
         // Shared by every filter and compare call in this one readRows run.
         Hashtable tableStatuses = new Hashtable();
         int j;
         int i;
         if (this.filters.size() > 0) {
            // The header row is copied first so that only data rows are tested by the filters.
            if (this.isHeaderRow()) {
               for(j = 0; j < this.headerOffset(); ++j) {
                  result.add(this.rows.get(j));
               }
            }

            for(j = this.headerOffset(); j < this.rows.size(); ++j) {
               Vector row = (Vector)this.rows.get(j);
               boolean b = true;

               // All filters must match; testing stops at the first one that fails.
               for(int h = 0; h < this.filters.size(); ++h) {
                  RowFilter filter = (RowFilter)this.filters.get(h);
                  b = filter.matches((String)row.get(filter.getColumnIndex()), tableStatuses);
                  if (!b) {
                     break;
                  }
               }

               if (b) {
                  result.add(row);
               }
            }
         } else {
            result.addAll(this.rows);
         }

         int k;
         // Sorting needs at least two data rows and at least one sort key.
         if (result.size() > this.headerOffset() + 1 && this.sortKeys.size() > 0) {
            int rowCount = result.size();

            // bubble sort of the data rows; ties fall through to the next sort key
            for(k = this.headerOffset(); k <= rowCount - 1 - this.headerOffset(); ++k) {
               for(j = rowCount - 1; j > k; --j) {
                  // The first key that differs decides; a row moves up when it is smaller under an
                  // ascending key or larger under a descending one, and rows equal on every key
                  // keep their order.
                  for(i = 0; i < this.sortKeys.size(); ++i) {
                     SortKey sortKey = (SortKey)this.sortKeys.get(i);
                     String row1 = (String)((Vector)result.get(j)).get(sortKey.getColumnIndex());
                     String row2 = (String)((Vector)result.get(j - 1)).get(sortKey.getColumnIndex());
                     int c = ValueUtils.compare(row1, row2, tableStatuses);
                     if (c != 0) {
                        if (sortKey.isAscending() || c < 0) {
                           if (!sortKey.isAscending() || c > 0) {
                              break;
                           }
                        }

                        Vector tmp = (Vector)result.get(j);
                        result.setElementAt(result.get(j - 1), j);
                        result.setElementAt(tmp, j - 1);
                        break;
                     }
                  }
               }
            }
         }

         // The header row is rearranged as well, so its names line up with the selected data
         // columns.
         if (result.size() > this.headerOffset() && this.columnSelection.size() > 0) {
            for(i = 0; i < result.size(); ++i) {
               Vector rearrangedRow = new Vector();

               for(k = 0; k < this.columnSelection.size(); ++k) {
                  rearrangedRow.add(((Vector)result.get(i)).get(ValueUtils.toInt(this.columnSelection.get(k))));
               }

               result.setElementAt(rearrangedRow, i);
            }
         }

         if (offset != 0) {
            // A negative offset, or one at or past the number of data rows, gives null; for
            // example, a header and 5 data rows with offset 2 leaves the header and 3 rows.
            if (offset < 0 || offset >= result.size() - this.headerOffset()) {
               return null;
            }

            for(i = this.headerOffset(); i < this.headerOffset() + offset; ++i) {
               result.removeElementAt(this.headerOffset());
            }
         }

         // A limit of -1 means no limit, a limit below -1 gives null, and a limit at or above the
         // data row count keeps every row.
         if (limit <= -1 || limit >= result.size() - this.headerOffset()) {
            if (limit < -1) {
               return null;
            }
         } else {
            // Drops rows from the end until limit data rows remain, for example limit 2 with 3
            // data rows removes the last one.
            for(i = limit; result.size() - this.headerOffset() > i; result.removeElementAt(result.size() - 1)) {
            }
         }

         return result;
      }
   }

   public int columnIndex(String name) throws CacheException {
      if (name != null) {
         // Header names are stored in lower case, so the lookup name is lowered to match.
         name = name.toLowerCase();
      }

      ValueUtils.requireColumn(name, this.headers);
      return this.headers.indexOf(name);
   }

   private Vector normalizeHeaders(Vector table) {
      if (table.size() <= 0) {
         return new Vector();
      } else {
         Vector names = new Vector();
         Hashtable counts = new Hashtable();

         // The width of the first row sets the column count; after padding, every row is that
         // wide.
         for(int i = 0; i < ((Vector)table.get(0)).size(); ++i) {
            String name;
            if (this.isHeaderRow()) {
               name = (String)((Vector)table.get(this.headerOffset() - 1)).get(i);
               if (ValueUtils.isEmpty(name)) {
                  // A blank header cell gets the generated name for its position, for example the
                  // third column becomes c3.
                  name = "c" + (i + 1);
               }

               name = name.toLowerCase();
            } else {
               name = "c" + (i + 1);
            }

            // duplicate names get a running number appended
            if (counts.containsKey(name)) {
               // For example, headers "a", "A", "a" become a, a1 and a2, because each repeat takes
               // the current count and then raises it by one.
               names.add(name + counts.get(name));
               counts.put(name, new Integer(ValueUtils.toInt(counts.get(name)) + 1));
            } else {
               names.add(name);
               counts.put(name, new Integer(1));
            }
         }

         return names;
      }
   }

   /**
    * Appends each character to buffer, then checks whether the buffer now ends with a quote, the
    * delimiter or the line separator; the delimiter and separator count only outside quotes.
    */
   private static Vector parseStringDelimited(String text, String delimiter, String lineSeparator) {
      Vector result = new Vector();
      if (ValueUtils.isEmpty(text)) {
         return result;
      } else {
         Vector row = new Vector();
         int quoteLength = "\"".length();
         int lineSeparatorLength = lineSeparator.length();
         int delimiterLength = delimiter.length();
         int maxRowLength = -1;
         StringBuffer buffer = new StringBuffer();
         boolean isQuoted = false;
         // Rows are closed only at a separator, so one is appended to keep the last line from
         // being dropped.
         if (!text.endsWith(lineSeparator)) {
            text = text + lineSeparator;
         }

         for(int i = 0; i < text.length(); ++i) {
            char currentChar = text.charAt(i);
            buffer.append(currentChar);
            if (buffer.length() >= quoteLength && "\"".equals(buffer.substring(buffer.length() - quoteLength, buffer.length()))) {
               // Inside quotes a doubled quote keeps one quote in the buffer and skips the second
               // one.
               if (isQuoted && text.length() >= i + 1 + quoteLength && "\"".equals(text.substring(i + 1, i + 1 + quoteLength))) {
                  i += quoteLength;
               } else {
                  buffer.delete(buffer.length() - quoteLength, buffer.length());
                  isQuoted = !isQuoted;
               }
            } else if (!isQuoted && buffer.length() >= delimiterLength && delimiter.equals(buffer.substring(buffer.length() - delimiterLength, buffer.length()))) {
               buffer.delete(buffer.length() - delimiterLength, buffer.length());
               row.add(buffer.toString());
               buffer.setLength(0);
            } else if (!isQuoted && buffer.length() >= lineSeparatorLength && lineSeparator.equals(buffer.substring(buffer.length() - lineSeparatorLength, buffer.length()))) {
               buffer.delete(buffer.length() - lineSeparatorLength, buffer.length());
               row.add(buffer.toString());
               result.add(row);
               maxRowLength = Math.max(maxRowLength, row.size());
               // The argument is only an initial capacity; the new row is still empty.
               row = new Vector(maxRowLength);
               buffer.setLength(0);
            }
         }

         // Every row is padded with null up to the widest row seen.
         for(int i = 0; i < result.size(); ++i) {
            Vector currentRow = (Vector)result.get(i);

            while(currentRow.size() < maxRowLength) {
               currentRow.add((Object)null);
            }
         }

         return result;
      }
   }

   /**
    * Applies the same quoting rules one character at a time, for example `"a""b",c` yields the
    * cells a"b and c.
    */
   private static Vector parseCharDelimited(String text, char delimiter, char lineSeparator) {
      Vector result = new Vector();
      if (ValueUtils.isEmpty(text)) {
         return result;
      } else {
         Vector row = new Vector();
         int maxRowLength = -1;
         StringBuffer buffer = new StringBuffer();
         boolean isQuoted = false;
         // As in the string parser, a trailing separator is added so that the last line is
         // emitted.
         if (!text.endsWith("" + lineSeparator)) {
            text = text + lineSeparator;
         }

         for(int i = 0; i < text.length(); ++i) {
            char currentChar = text.charAt(i);
            if (currentChar == '"') {
               if (isQuoted && text.length() >= i + 2 && '"' == text.charAt(i + 1)) {
                  ++i;
                  buffer.append(currentChar);
               } else {
                  isQuoted = !isQuoted;
               }
            } else if (!isQuoted && currentChar == delimiter) {
               row.add(buffer.toString());
               buffer.setLength(0);
            } else if (!isQuoted && currentChar == lineSeparator) {
               row.add(buffer.toString());
               result.add(row);
               maxRowLength = Math.max(maxRowLength, row.size());
               row = new Vector(maxRowLength);
               buffer.setLength(0);
            } else {
               buffer.append(currentChar);
            }
         }

         for(int i = 0; i < result.size(); ++i) {
            Vector currentRow = (Vector)result.get(i);

            while(currentRow.size() < maxRowLength) {
               currentRow.add((Object)null);
            }
         }

         return result;
      }
   }
}
