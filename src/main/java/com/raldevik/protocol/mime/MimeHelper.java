package com.raldevik.protocol.mime;

/**
 * Questions about the kind of content a media type announces.
 * A null type answers false to all.
 */
public class MimeHelper
{
	private MimeHelper ()
	{
	}

	/**
	 * @return true for text/xml, application/xml and any "+xml" subtype
	 *         (application/soap+xml, application/xop+xml ...)
	 */
	public static boolean isXML (MimeType mt)
	{
		if (mt == null || mt.getSubType() == null)
			return false;
		if (mt.isSubType("xml"))
			return mt.isType("text") || mt.isType("application");
		return mt.getSubType().endsWith("+xml");
	}

	public static boolean isText (MimeType mt)
	{
		return MimeType.isType(mt, "text");
	}

	public static boolean isMultipart (MimeType mt)
	{
		return MimeType.isType(mt, "multipart");
	}

	/**
	 * @return true for application/xop+xml, the root part of an MTOM/XOP package
	 */
	public static boolean isXop (MimeType mt)
	{
		return mt != null && mt.isType("application", "xop+xml");
	}
}
