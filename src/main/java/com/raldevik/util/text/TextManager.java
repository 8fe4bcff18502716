package com.raldevik.util.text;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Message bundle of one package: the resource <i>pkg/Bundle</i>.properties,
 * loaded through the class loader of an anchor class, with a parent bundle.
 * A missing bundle or key never throws from getText/getFormatted: the parent
 * is asked, then the key itself (with its arguments) is returned.
 */
public class TextManager
{
    private final String m_bundleName;
    private final Properties m_texts;
    private final TextManager m_parent;

    private TextManager(String bundleName, Properties texts, TextManager parent)
    {
        m_bundleName = bundleName;
        m_texts = texts;
        m_parent = parent;
    }

    /**
     * Loads the bundle pkgName/bundleBase.properties through anchor's class loader.
     */
    public static TextManager getTextManager(String pkgName, String bundleBase, TextManager parent, Class anchor)
    {
        String resource = pkgName.replace('.', '/') + "/" + bundleBase + ".properties";
        Properties texts = new Properties();
        ClassLoader loader = anchor != null ? anchor.getClassLoader() : null;
        if (loader == null) loader = ClassLoader.getSystemClassLoader();
        InputStream in = loader.getResourceAsStream(resource);
        if (in != null) {
            try {
                texts.load(in);
            } catch (IOException e) {
                // an unreadable bundle acts as an empty one
            } finally {
                try { in.close(); } catch (IOException e) { }
            }
        }
        return new TextManager(pkgName + "." + bundleBase, texts, parent);
    }

    /** The pattern of key in this bundle or its parents, or null. */
    private String lookup(String key)
    {
        for (TextManager tm = this; tm != null; tm = tm.m_parent) {
            String s = tm.m_texts.getProperty(key);
            if (s != null) return s;
        }
        return null;
    }

    /**
     * The pattern of key; throws MissingResourceException if neither this
     * bundle nor a parent has it.
     */
    public String getString(String key)
    {
        String s = lookup(key);
        if (s == null) throw new MissingResourceException(key, m_bundleName, key);
        return s;
    }

    /** The message of key, or the key if it is missing. */
    public String getText(String key)
    {
        String s = lookup(key);
        return s != null ? s : key;
    }

    /** The message of key with args put in its {n} places (java.text.MessageFormat). */
    public String getText(String key, Object... args)
    {
        if (args == null) args = new Object[] { null };
        String s = lookup(key);
        if (s != null) {
            try {
                return MessageFormat.format(s, args);
            } catch (IllegalArgumentException e) {
                // a bad pattern: fall through to the plain text
            }
        } else {
            s = key;
        }
        StringBuffer buf = new StringBuffer(s);
        for (int i = 0; i < args.length; i++) {
            buf.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return buf.toString();
    }

    /** Same as {@link #getText(String, Object...)}. */
    public String getFormatted(String key, Object... args)
    {
        return getText(key, args);
    }
}
