package ZalroRio;

import java.util.ArrayList;

/**
 * A list of strings (SignatureFinder's results and namespace lists).
 */
class StringList extends ArrayList<String> {
}
