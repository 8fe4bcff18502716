package com.raldevik.util.xmlaccess;

/**
 * The ways a document can be parsed by {@link DocumentInstanceFactory}.
 */
public final class ParserFeatures {

    /** Nodes are expanded as they are first visited (deferred DOM). */
    public static final ParserFeatures AP_INCREMENTAL = new ParserFeatures("AP_INCREMENTAL", true, false);

    /** The whole DOM is built while parsing. */
    public static final ParserFeatures AP_COMPLETE = new ParserFeatures("AP_COMPLETE", false, false);

    /** The whole DOM is built and text nodes holding only white space are dropped. */
    public static final ParserFeatures AP_IGNORE_WS = new ParserFeatures("AP_IGNORE_WS", false, true);

    private final String m_name;
    private final boolean m_deferred;
    private final boolean m_ignoreWhitespace;

    private ParserFeatures(String name, boolean deferred, boolean ignoreWhitespace) {
        m_name = name;
        m_deferred = deferred;
        m_ignoreWhitespace = ignoreWhitespace;
    }

    boolean isDeferred() {
        return m_deferred;
    }

    boolean isIgnoreWhitespace() {
        return m_ignoreWhitespace;
    }

    public String toString() {
        return m_name;
    }
}
