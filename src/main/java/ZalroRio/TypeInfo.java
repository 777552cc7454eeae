package ZalroRio;

import java.util.Vector;

/**
 * A data type the provider offers, as a row of the PROVIDER_TYPES rowset (the OLE DB
 * DBSCHEMA_PROVIDER_TYPES columns, in order). -1 in the unsigned attribute and the minimum and
 * maximum scale means the attribute does not apply (NULL).
 */
class TypeInfo {
  private final Object[] values;

  TypeInfo(String typeName, int dataType, int columnSize, String literalPrefix, String literalSuffix,
      String createParams, int isNullable, int caseSensitive, int searchable, int unsignedAttribute,
      int fixedPrecScale, int autoUniqueValue, String localTypeName, int minimumScale, int maximumScale,
      String guid, String typeLib, String version, int isLong, int bestMatch, int isFixedLength) {
    this.values = new Object[] {typeName, dataType, columnSize, literalPrefix, literalSuffix, createParams,
        isNullable, caseSensitive, searchable, orNull(unsignedAttribute), fixedPrecScale, autoUniqueValue,
        localTypeName, orNull(minimumScale), orNull(maximumScale), guid, typeLib, version, isLong, bestMatch,
        isFixedLength};
  }

  private static Integer orNull(int value) {
    return value == -1 ? null : Integer.valueOf(value);
  }

  /** The OLE DB type indicator (DBTYPE_WSTR 130, DBTYPE_I4 3...). */
  int getDataType() {
    return (Integer) values[1];
  }

  /** 1 when this is the best match for its data type. */
  int getBestMatch() {
    return (Integer) values[19];
  }

  Vector toRow() {
    Vector row = new Vector();
    for (Object value : values) {
      row.add(value);
    }
    return row;
  }
}
