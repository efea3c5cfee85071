package de.velvonia.mgr.iris;

/**
 * An ETag-validated document snapshot, used by the read cache of {@link AtelierClient}.
 */
final class CachedDocument {
    /**
     * Never null in the cache, because getDocument stores only non-blank ETags.
     */
    final String etag;
    final String content;

    CachedDocument(String etag, String content) {
        this.etag = etag;
        this.content = content;
    }
}
