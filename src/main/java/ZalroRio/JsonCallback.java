package ZalroRio;

import java.util.ArrayList;

/**
 * Receives the rows JsonBase makes. Without a batch size each row is filled into the context's
 * output item and handed over with handleRow(context); with a batch size (JsonBase.setBatchSize)
 * each batch of rows comes at once through setDataItems.
 */
public interface JsonCallback {
  void handleRow(ConnectionContext ctx) throws SqlException;

  void setDataItems(ArrayList<Record> items) throws SqlException;
}
