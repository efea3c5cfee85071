package de.velvonia.mgr.iris;

import java.util.List;

/**
 * The total result of an Atelier server-side search.
 */
public final class SearchResult {

    private final List<SearchDocumentMatches> results;
    private final int count;
    private final boolean truncated;

    /**
     * count equals the sum of all group match counts. truncated rests only on the last console
     * line. results is immutable.
     */
    SearchResult(List<SearchDocumentMatches> results, int count, boolean truncated) {
        this.results = results;
        this.count = count;
        this.truncated = truncated;
    }

    /**
     * The hits, grouped per document (result array order).
     */
    public final List<SearchDocumentMatches> getResults() {
        return results;
    }

    /**
     * The total number of matching lines across all documents.
     */
    public final int getCount() {
        return count;
    }

    /**
     * {@code true} if the server stopped after {@code max} hits ("maximum search limit
     * reached" in the console) - more matches may exist than were returned.
     */
    public final boolean getTruncated() {
        return truncated;
    }
}
