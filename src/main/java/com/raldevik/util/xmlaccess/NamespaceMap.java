package com.raldevik.util.xmlaccess;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of prefix to namespace URI bindings, filled by the caller.
 */
public class NamespaceMap implements NamespaceResolver {

    private final Map m_map = new HashMap();

    /**
     * Binds a prefix, replacing an earlier binding of it.
     * @param prefix the prefix
     * @param uri its namespace URI
     */
    public void add(String prefix, String uri) {
        m_map.put(prefix, uri);
    }

    public String getNamespaceURI(String prefix) {
        return (String) m_map.get(prefix);
    }
}
