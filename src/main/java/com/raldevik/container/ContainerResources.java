/*
 * Static helpers that read web-application resources through a ServletContext, passing each stream
 * through FullyBufferedInputStream.bufferStream and wrapping each found URL in a ResourceURL.
 */
package com.raldevik.container;

import com.raldevik.util.FullyBufferedInputStream;
import com.raldevik.util.ResourceURL;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

public class ContainerResources
{
	private ContainerResources()
	{
	}

	public static InputStream getResourceAsStream(ServletContext ctx,
		String name)
	{
			return FullyBufferedInputStream.bufferStream(
				ctx.getResourceAsStream(name));
	}


	public static ResourceURL getResource(ServletContext ctx, String name)
		throws MalformedURLException
	{
		URL rawURL = ctx.getResource(name);
		// A missing resource returns null instead of a ResourceURL built around null.
		return rawURL == null? null: new ResourceURL(rawURL);
	}
	
	private static boolean _apDoNotTranslate;
}
