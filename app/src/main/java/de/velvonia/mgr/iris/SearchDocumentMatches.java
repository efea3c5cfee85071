package de.velvonia.mgr.iris;

import java.util.List;

/**
 * The hits of one document within an Atelier server-side search.
 */
public final class SearchDocumentMatches {

    private final String document;
    private final List<SearchMatch> matches;

    /**
     * document is an empty string when the server sent no doc field. matches is immutable and may
     * be empty.
     */
    SearchDocumentMatches(String document, List<SearchMatch> matches) {
        this.document = document;
        this.matches = matches;
    }

    /**
     * The full document name, e.g. "Demo.Mux.cls".
     */
    public final String getDocument() {
        return document;
    }

    /**
     * The matching lines of this document.
     */
    public final List<SearchMatch> getMatches() {
        return matches;
    }
}
