package com.raldevik.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtil
{
    /** The line separator of the platform. */
    public static final String NEWLINE = System.getProperty("line.separator");

    private static final Pattern XML_ENCODING =
        Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._\\-]+)[\"']");

    private StringUtil() {} // statics only

    /** The UTF-8 bytes of s. */
    public static byte[] getUTF8Bytes(String s)
    {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** The string of UTF-8 bytes. */
    public static String readUTF8Bytes(byte[] bytes)
    {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Null-safe equality. */
    public static boolean compareStrings(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** True if s is null or "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** The elements of c joined by sep. */
    public static String makeString(Collection c, String sep)
    {
        StringBuffer buf = new StringBuffer();
        for (Iterator i = c.iterator(); i.hasNext();) {
            buf.append(i.next());
            if (i.hasNext()) buf.append(sep);
        }
        return buf.toString();
    }

    /** s encoded for a URL query (UTF-8). */
    public static String urlEncode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** s decoded from a URL query (UTF-8). */
    public static String urlDecode(String s)
    {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The encoding of bytes of text: from a byte order mark, else from an
     * XML declaration, else UTF-8.
     */
    public static String guessEncoding(byte[] bytes)
    {
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf)
            return "UTF-8";
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
            return "UTF-16BE";
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
            return "UTF-16LE";
        if (bytes.length >= 2 && bytes[0] == 0 && bytes[1] == '<')
            return "UTF-16BE";
        if (bytes.length >= 2 && bytes[0] == '<' && bytes[1] == 0)
            return "UTF-16LE";
        String head;
        try {
            head = new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return "UTF-8";
        }
        Matcher m = XML_ENCODING.matcher(head);
        return m.find() ? m.group(1) : "UTF-8";
    }
}
