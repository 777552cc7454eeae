package ZalroRio;

/** Marks a part that gives the driver results (ResultProvider: a QueryResult). */
public interface Provider {
}
