package com.raldevik.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Builds a URI from its parts; the parts are given unencoded.
 */
public class UriBuilder
{
    private static final String URI_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    private String m_scheme;
    private String m_userInfo;
    private String m_host;
    private int m_port = -1;
    private String m_path;
    private String m_query;
    private String m_fragment;

    public UriBuilder()
    {
    }

    /** A builder holding the parts of uri. */
    public UriBuilder(URI uri)
    {
        m_scheme = uri.getScheme();
        m_userInfo = uri.getUserInfo();
        m_host = uri.getHost();
        m_port = uri.getPort();
        m_path = uri.getPath();
        m_query = uri.getQuery();
        m_fragment = uri.getFragment();
    }

    public void setScheme(String scheme) { m_scheme = scheme; }
    public void setHost(String host) { m_host = host; }
    public void setPort(int port) { m_port = port; }
    public void setPath(String path) { m_path = path; }
    public void setQuery(String query) { m_query = query; }
    public void setFragment(String fragment) { m_fragment = fragment; }

    /** The URI of the parts set. */
    public URI getUri() throws URISyntaxException
    {
        return new URI(m_scheme, m_userInfo, m_host, m_port, m_path, m_query, m_fragment);
    }

    /**
     * The URI of text that may hold characters a URI does not allow (spaces,
     * non-ASCII): those are %-encoded (UTF-8), the rest is kept as it is.
     */
    public static URI encodeURI(String s) throws URISyntaxException
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (URI_CHARS.indexOf(c) >= 0) {
                buf.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                byte[] bytes;
                try {
                    bytes = s.substring(i, end).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e.toString());
                }
                for (int j = 0; j < bytes.length; j++) {
                    buf.append('%').append("0123456789ABCDEF".charAt((bytes[j] >> 4) & 0xf))
                       .append("0123456789ABCDEF".charAt(bytes[j] & 0xf));
                }
                i = end - 1;
            }
        }
        return new URI(buf.toString());
    }

    /** The URI of url. */
    public static URI newURI(URL url) throws URISyntaxException
    {
        return encodeURI(url.toString());
    }
}
