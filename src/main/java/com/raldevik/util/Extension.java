package com.raldevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import com.raldevik.util.tracelogging.APLogManager;

/**
 * Settings of components that users can change: the property name of a component
 * is read from the file &lt;component&gt;.properties in the extension directory
 * (the property com.raldevik.util.Extension.dir), else from the system property
 * &lt;component&gt;.&lt;name&gt;.
 */
public final class Extension
{
    /** The property that names the extension directory. */
    public static final String DIR_PROPERTY = "com.raldevik.util.Extension.dir";

    private static final Logger m_logger = APLogManager.getLogger("com.raldevik.util.Extension");
    private static final Properties m_props = new Properties();

    private Extension() {} // statics only

    /** Sets a property of the Extension class itself (e.g. {@link #DIR_PROPERTY}). */
    public static synchronized void setProperty(String key, String value)
    {
        m_props.setProperty(key, value);
    }

    /**
     * The integer setting name of component; def when it is not set, not a number
     * or outside [min, max].
     * @param description what the setting means, for the log
     * @param owner the class that uses the setting
     */
    public static int getIntegerProperty(String component, String name, int min, int max, int def,
                                         String description, Class owner)
    {
        String value = getProperty(component, name);
        if (value == null) return def;
        try {
            int i = Integer.parseInt(value.trim());
            if (i >= min && i <= max) return i;
        } catch (NumberFormatException e) {
            // reported below
        }
        m_logger.warning(Package.errors.getText("extension-bad-integer",
            new Object[] { component + "." + name, value, String.valueOf(min), String.valueOf(max),
                           String.valueOf(def), description, owner.getName() }));
        return def;
    }

    private static String getProperty(String component, String name)
    {
        String dir;
        synchronized (Extension.class) {
            dir = m_props.getProperty(DIR_PROPERTY, System.getProperty(DIR_PROPERTY));
        }
        if (dir != null) {
            File f = new File(dir, component + ".properties");
            if (f.isFile()) {
                Properties p = new Properties();
                try {
                    InputStream in = new FileInputStream(f);
                    try {
                        p.load(in);
                    } finally {
                        in.close();
                    }
                    String value = p.getProperty(name);
                    if (value != null) return value;
                } catch (IOException e) {
                    m_logger.warning(Package.errors.getText("extension-file-unreadable", new Object[] { f, e }));
                }
            }
        }
        return System.getProperty(component + "." + name);
    }
}
