package ZalroRio;

import java.util.Iterator;

/** The rows of an operation read one by one (RssCallHelper.openIterator, which refuses it). */
public interface RssIterator extends Iterator<Record> {
}
