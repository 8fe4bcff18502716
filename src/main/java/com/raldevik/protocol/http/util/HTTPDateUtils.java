package com.raldevik.protocol.http.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Dates in the form HTTP headers use (RFC 7231 IMF-fixdate, the RFC 1123 form),
 * e.g. <code>Sun, 06 Nov 1994 08:49:37 GMT</code>.
 */
public class HTTPDateUtils
{
	private static final DateTimeFormatter FORMAT =
		DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private HTTPDateUtils ()
	{
	}

	public static String formatMillis (long millis)
	{
		return FORMAT.format(Instant.ofEpochMilli(millis));
	}
}
