package ZalroRio;

/**
 * Marks the driver's connection objects (MetadataConnection), the ones ConnectionPool holds.
 */
public interface ConnectionHandle {
}
