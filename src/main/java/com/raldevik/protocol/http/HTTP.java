package com.raldevik.protocol.http;

import com.raldevik.protocol.Package;
import com.raldevik.protocol.header.HeaderTable;
import com.raldevik.util.text.TextManager;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP/1.1 constants: the registry of known headers, the request methods
 * and the status codes.
 */
public class HTTP
{
	private static TextManager errors = Package.errors;

	private HTTP ()
	{
	}

	/**
	 * The registry of known ("registered") headers. Each has a number, which
	 * requests and responses use to hold its value. The standard headers are
	 * registered here; others (e.g. SOAPAction) are added by their users.
	 */
	public static class Header
	{
		/** Flag: the header takes one value, so a new value replaces the old one. */
		public static final int SINGLE = 1;

		private static final HeaderTable s_table = new HeaderTable();
		private static final List s_flags = new ArrayList();

		static
		{
			String[] lists = { "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language",
				"Allow", "Cache-Control", "Connection", "Content-Encoding", "Content-Language",
				"Pragma", "Transfer-Encoding", "Vary", "Via", "Warning", "WWW-Authenticate" };
			String[] singles = { "Authorization", "Content-Length", "Content-Location", "Content-Type",
				"Date", "ETag", "Expires", "Host", "If-Modified-Since", "Last-Modified", "Location",
				"Proxy-Authorization", "Referer", "Retry-After", "Server", "User-Agent" };
			for (int i = 0; i < lists.length; i++)
				add(lists[i], 0);
			for (int i = 0; i < singles.length; i++)
				add(singles[i], SINGLE);
		}

		private Header ()
		{
		}

		/**
		 * Registers a header, or finds it when it is registered already.
		 *
		 * @param name the header name
		 * @param flags 0, or {@link #SINGLE}
		 * @return the number of the header
		 */
		public static synchronized int add (String name, int flags)
		{
			int n = s_table.getNumber(name);
			if (n >= 0)
				return n;

			n = s_table.add(name);
			s_flags.add(Integer.valueOf(flags));
			return n;
		}

		/**
		 * @return the name of a registered header
		 * @throws IllegalArgumentException if no header has that number
		 */
		public static String getNameOrFail (int number)
		{
			String name = s_table.getName(number);
			if (name == null)
				throw new IllegalArgumentException(errors.getText("http-unknown-header", String.valueOf(number)));
			return name;
		}

		public static synchronized boolean isSingle (int number)
		{
			return (((Integer) s_flags.get(number)).intValue() & SINGLE) != 0;
		}

		public static HeaderTable getTable ()
		{
			return s_table;
		}
	}

	/**
	 * The request methods, numbered in alphabetical order.
	 */
	public static class Method
	{
		private static final String[] NAMES = {
			"CONNECT", "DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT", "TRACE"
		};

		private Method ()
		{
		}

		/**
		 * @return the number of a method name (case-sensitive, as in HTTP), or -1
		 */
		public static int getNumber (String name)
		{
			for (int i = 0; i < NAMES.length; i++)
				if (NAMES[i].equals(name))
					return i;
			return -1;
		}

		/**
		 * @return the name of a method number, or null
		 */
		public static String getName (int number)
		{
			return (number >= 0 && number < NAMES.length) ? NAMES[number] : null;
		}
	}

	/**
	 * The status codes of HTTP/1.1 (RFC 7231).
	 */
	public static class Status
	{
		private Status ()
		{
		}

		/**
		 * @return a sentence naming the status, e.g. "HTTP status 404 (Not Found)"
		 */
		public static String getLongDescription (int status)
		{
			return errors.getText("http-status", new Object[] { String.valueOf(status), getReasonPhrase(status) });
		}

		private static String getReasonPhrase (int status)
		{
			switch (status)
			{
				case 100: return "Continue";
				case 101: return "Switching Protocols";
				case 200: return "OK";
				case 201: return "Created";
				case 202: return "Accepted";
				case 203: return "Non-Authoritative Information";
				case 204: return "No Content";
				case 205: return "Reset Content";
				case 206: return "Partial Content";
				case 300: return "Multiple Choices";
				case 301: return "Moved Permanently";
				case 302: return "Found";
				case 303: return "See Other";
				case 304: return "Not Modified";
				case 305: return "Use Proxy";
				case 307: return "Temporary Redirect";
				case 400: return "Bad Request";
				case 401: return "Unauthorized";
				case 402: return "Payment Required";
				case 403: return "Forbidden";
				case 404: return "Not Found";
				case 405: return "Method Not Allowed";
				case 406: return "Not Acceptable";
				case 407: return "Proxy Authentication Required";
				case 408: return "Request Timeout";
				case 409: return "Conflict";
				case 410: return "Gone";
				case 411: return "Length Required";
				case 412: return "Precondition Failed";
				case 413: return "Payload Too Large";
				case 414: return "URI Too Long";
				case 415: return "Unsupported Media Type";
				case 416: return "Range Not Satisfiable";
				case 417: return "Expectation Failed";
				case 500: return "Internal Server Error";
				case 501: return "Not Implemented";
				case 502: return "Bad Gateway";
				case 503: return "Service Unavailable";
				case 504: return "Gateway Timeout";
				case 505: return "HTTP Version Not Supported";
				default: return "Unknown";
			}
		}
	}
}
