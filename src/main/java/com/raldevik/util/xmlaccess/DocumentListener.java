package com.raldevik.util.xmlaccess;

/**
 * Told when the parsed DOM of a {@link DocumentInstance} is being changed, so that
 * anything built from its old source can be rebuilt.
 */
public interface DocumentListener {

    /**
     * Called by {@link DocumentInstance#invalidate()}.
     * @param doc the document whose source is no longer valid
     */
    void documentInvalidated(DocumentInstance doc);
}
