package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;

import java.net.URI;
import java.util.HashMap;

/**
 * Base class for JMS URIs that are based on the URI syntax:
 * <pre><code>
 *      jndi-context-factory + '://' + remaining-jndi-url [ '?' param-assigns ]
 * 
 *      param-assign =
 *          param-name + '=' + param-value [ '&' param-assigns ]
 * </code></pre> 
 * 
 */
public abstract class JmsUriBase {
    
    /** the URI being represented */
    protected URI uri;
    /**
     * Parameter names mapped to value strings. The getters below dereference it, so parseParams or
     * setParams must have run before they are called.
     */
    protected HashMap params;
    
    /**
     * Create a JmsUri instance from a URI. 
     * @param uri -- valid URI representation
     * @throws TransportException if the uri is malformed
     */
    public JmsUriBase(URI uri) 
    throws TransportException {
        this.uri = uri;
        // parse runs inside the base constructor, before any subclass field initializers. A value
        // that parse stores in a subclass field that has an initializer is overwritten once this
        // constructor returns.
        parse();
    }

    /**
     * Parse a uri and fill in the fields
     * @throws TransportException
     */
    protected abstract void parse()
    throws TransportException;
    
    protected void parseParams() throws TransportException {
        params = getQueryParams(uri);
    }

    /** parameters from URL query;  empty when there is no query */
    public HashMap getParams() {
        return params;
    }

    /** 
     * helper for sub-classes 
     * @param params -- mapping of param names and values
     */
    protected void setParams(HashMap params) {
        this.params = params;
    }
    
    /** the value of a parameter from the query string */
    public String getStringParam(String p) {
        return (String) params.get(p);
    }
    
    /** 
     * the value of a parameter from the query string. 
     * Parameter is true if it's present.
     * Parameter is false if it's not present
     */
    public boolean getBooleanParam(String p) {
        // Only presence counts, so "?flag=false" and "?flag=" both give true.
        return (params.containsKey(p));
    }
    
    /** 
     * the value of a parameter from the query string. 
     * <b><code>null</code></b>  when it's not present
     */
    public Long getLongParam(String p) throws TransportException {
        // The value goes to Long.valueOf as it is. An empty value ("n=") or one outside the long
        // range is reported as a bad URI, not as null.
        String s = getStringParam(p);
        if (s == null)
            return null;
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException ex) {
            throw badURI(uri,
                    Package.errors.getText(
                            "JmsUriBase-bad-integer", 
                            new Object[]{p, s}));
        }
    }

    /**
     * Convert the query part of a URI into a hashtable of strings.
     * 
     * returned hashtable maps string name to string value.
     */
    public static HashMap getQueryParams(URI uri) 
    throws TransportException {
        HashMap params = new HashMap();
        String query = uri.getQuery();
        // An absent or empty query gives an empty map, never null.
        if (query != null && query.length() > 0) {
            int n = 0;
            do {
                // Every pair needs an '='. A trailing '&' also fails here: "a=1&" leaves n at the
                // end of the string, so no '=' is found.
                int equal = query.indexOf('=', n);
                if (equal < 0)
                    throw badURI(uri, 
                            Package.errors.getText("JmsUriBase-no-equal", 
                            new Object[]{query.substring(n) }));
                String param = query.substring(n, equal);
                // The search starts at the '=', so later '=' characters stay in the value: "a=b=c"
                // maps "a" to "b=c". getQuery has already decoded escapes, so an encoded "%26"
                // splits pairs like a plain '&'.
                int amp = query.indexOf('&', equal);
                String value;
                if (amp < 0) {
                    // A negative n ends the loop after this last pair.
                    n = amp;
                    value = query.substring(equal+1);
                }
                else {
                    value = query.substring(equal+1, amp);
                    n = amp+1;
                }
                // A repeated name keeps its last value: "a=1&a=2" gives "a" -> "2".
                params.put(param, value);
            } while (n >= 0);
        }
        return params;
    }
    
    /**
     * return a TransportException with a nicely formatted message 
     * for a bad URI
     * @param uri -- string representation of uri
     * @param what  -- what was bad about it
     */
    public static TransportException badURI(String uri, String what) {
        return new TransportException(
                4, 0,
                Package.errors.getText("JmsUri-Transport-Exception", 
                new Object[]{uri, what}));
    }

    /**
     * return a TransportException with a nicely formatted message for a bad URI
     * @param u -- a uri
     * @param what  -- what was bad about it
     */
    public static TransportException badURI(URI u, String what) {
        return new TransportException(
                4, 0,
                Package.errors.getText("JmsUri-Transport-Exception", new Object[]{u, what}));
    }
    

}
