package com.raldevik.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers.
 */
public final class UriUtil
{
    private UriUtil() {} // statics only

    /** The file: URI of the canonical form of the file path. */
    public static String pathToCanonicalUri(String path) throws IOException
    {
        return fileToCanonicalUri(new File(path));
    }

    /** The file: URI of the canonical form of f. */
    public static String fileToCanonicalUri(File f) throws IOException
    {
        return f.getCanonicalFile().toURI().toString();
    }

    /**
     * base with the relative path rel appended below its path (a leading '/'
     * of rel does not make it absolute).
     */
    public static URI appendRelativePath(URI base, String rel)
    {
        String path = base.getRawPath();
        if (path == null || path.length() == 0) path = "/";
        if (!path.endsWith("/")) path = path + "/";
        while (rel.startsWith("/")) rel = rel.substring(1);
        return URI.create((base.getScheme() != null ? base.getScheme() + ":" : "")
            + (base.getRawAuthority() != null ? "//" + base.getRawAuthority() : "") + path + rel);
    }

    /** The path and query (path?query) of the URI text s, or null if s is not a URI. */
    public static String getPathAndQuery(String s)
    {
        try {
            URI uri = new URI(s);
            String path = uri.getRawPath();
            if (path == null) return null;
            return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** scheme://host[:port]/ of the URI text s, or null if s is not a URI. */
    public static String getHostPortion(String s)
    {
        try {
            return getHostPortion(new URI(s));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** scheme://host[:port]/ of uri. */
    public static String getHostPortion(URI uri)
    {
        return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
    }
}
