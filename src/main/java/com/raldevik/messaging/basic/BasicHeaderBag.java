package com.raldevik.messaging.basic;

import com.raldevik.messaging.messages.MessageHeaderIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Names and values are parallel lists: entry i of one pairs with entry i of the other, so every
 * add or remove must touch both. Insertion order is kept and names may repeat.
 */
public class BasicHeaderBag {
    protected final ArrayList m_names;
    protected final ArrayList m_values;

    public BasicHeaderBag() {
        m_names = new ArrayList();
        m_values = new ArrayList();
    }

    public BasicHeaderBag(int estimatedNumHeaders) {
        m_names = new ArrayList(estimatedNumHeaders);
        m_values = new ArrayList(estimatedNumHeaders);
    }

    public void clearHeaders() {
        m_names.clear();
        m_values.clear();
    }

    public int size() {
        return m_names.size();
    }

    // We need to model HTTP headers, which can have multiple values for
    // each header, according to the RFC:
    //
    //    Multiple message-header fields with the same field-name MAY be
    //    present in a message if and only if the entire field-value for
    //    that header field is defined as a comma-separated list [i.e., #(values)].
    //
    // Note that, technically, even a single-valued header may have multiple
    // values -- consider trailing whitespace, which has no semantic meaning.

    public String getMessageHeader(String name) {
        // Only the first case-insensitive match is returned.
        int index = findHeader(name, 0);
        if (index < 0)
            return null;
        return (String)m_values.get(index);
    }

    public void setMessageHeader(String name, String value) {
        int index = findHeader(name, 0);
        if (index < 0) {
            // A null value for an absent header does nothing.
            if (value != null)
                addMessageHeader(name, value);
        } else {
            if (value == null) {
                // delete
                m_names.remove(index);
                m_values.remove(index);
            } else {
                // replace
                m_values.set(index, value);
                // Moves past the replaced entry so the duplicate scan below keeps it. After a
                // delete, index already points at the following entry.
                ++index;
            }
            // delete any duplicate headers
            while ((index = findHeader(name, index)) >= 0) {
                m_names.remove(index);
                m_values.remove(index);
            }
        }
    }

    /**
     * Each entry goes through setMessageHeader, so a null map value removes that header and
     * existing duplicates collapse to one.
     */
    public void setMessageHeaders(Map headers) {
        if (null != headers) {
            Set entries = headers.entrySet();
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry header = (Map.Entry) iter.next();
                String name = (String) header.getKey();
                String value = (String) header.getValue();
                setMessageHeader(name, value);
            }
        }
    }

    public void addMessageHeader(String name, String value) {
        m_names.add(name);
        m_values.add(value);
    }

    public MessageHeaderIterator getMessageHeaders() {
        return new HeaderIterator(m_names, m_values);
    }

    private int findHeader(String name, int startAt) {
        int imax = m_names.size();
        for (int i = startAt; i < imax; ++i) {
            // name must not be null. Stored null names never match.
            if (name.equalsIgnoreCase((String)m_names.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * Reads the bag's own lists without copying them, so changes made to the bag during iteration
     * show up here. name and value are valid only after next has returned true.
     */
    public static class HeaderIterator implements MessageHeaderIterator {
        int index = -1;
        int nextIndex; // first call to next moves to index 0
        ArrayList names, values;

        public HeaderIterator(ArrayList names, ArrayList values) {
            this.names = names;
            this.values = values;
        }

        public boolean next() {
            boolean out = nextIndex < names.size();
            index = nextIndex;
            ++nextIndex;
            return out;
        }

        public String name() {
            return (String)names.get(index);
        }

        public String value() {
            return (String)values.get(index);
        }
    }
}
