package ZalroRio;

/**
 * Where a table's column metadata comes from (MetadataRows.resolveMetadataSource): the columns
 * script (sys_tablecolumns.rsd), the table script's info block, or the data itself (sys_data.rsd,
 * #Deleted tables).
 */
public enum MetadataSource {
  FROM_COLUMNS,
  FROM_SCRIPTINFO,
  FROM_DATA
}
