package com.raldevik.util;

import java.net.URL;

/**
 * The URL of a resource of a deployment.
 */
public class ResourceURL
{
    private final URL m_url;

    public ResourceURL(URL url)
    {
        m_url = url;
    }

    public URL getURL()
    {
        return m_url;
    }

    public String toString()
    {
        return m_url.toString();
    }
}
