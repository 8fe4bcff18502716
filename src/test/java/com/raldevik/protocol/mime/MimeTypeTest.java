/*
 * Checks MimeType parsing: type, subtype and parameter names compare case-insensitively, quoted
 * values may contain semicolons, a trailing semicolon is accepted, and toString output parses back
 * to an equal value. It also checks the XML and XOP tests in MimeHelper, the formats that must be
 * rejected, and that equals and hashCode ignore parameter order.
 */
package com.raldevik.protocol.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class MimeTypeTest
{
	@Test
	void parsesParametersCharsetAndRejectsBadTypes () throws Exception
	{
		// The quoted boundary contains a semicolon, which must not split the parameter list;
		// start-info is unquoted and is read back under different capitalisation.
		MimeType mt = new MimeType("Multipart/Related; TYPE=\"application/xop+xml\"; boundary=\"a;b\"; start-info=text/xml");
		assertTrue(mt.isType("multipart", "related"));
		assertEquals("application/xop+xml", mt.getParam("type"));
		assertEquals("a;b", mt.getParam("boundary"));
		assertEquals("text/xml", mt.getParam("Start-Info"));
		assertTrue(MimeHelper.isXop(new MimeType(mt.getParam("type"))));
		// A round trip: the string from toString must parse into an equal MimeType.
		assertEquals(mt, new MimeType(mt.toString()));

		MimeType xml = new MimeType("text/xml;charset=UTF-8;");
		assertEquals("UTF-8", xml.getParam("charset"));
		assertTrue(MimeHelper.isXML(xml));
		// Setting a parameter to null removes it, so toString drops the whole parameter part.
		xml.setParam("charset", null);
		assertNull(xml.getParam("charset"));
		assertEquals("text/xml", xml.toString());
		assertFalse(MimeHelper.isXML(new MimeType("text/plain")));
		// A +xml subtype counts as XML even with another parameter present.
		assertTrue(MimeHelper.isXML(new MimeType("application/soap+xml; action=\"urn:x\"")));

		// These inputs lack a slash, a subtype, a parameter value or a closing quote, or are null,
		// and each must throw MimeTypeFormatException.
		assertThrows(MimeTypeFormatException.class, () -> new MimeType("textxml"));
		assertThrows(MimeTypeFormatException.class, () -> new MimeType("text/"));
		assertThrows(MimeTypeFormatException.class, () -> new MimeType("text/xml; charset"));
		assertThrows(MimeTypeFormatException.class, () -> new MimeType("text/xml; a=\"open"));
		assertThrows(MimeTypeFormatException.class, () -> new MimeType(null));
	}

	@Test
	void sameParametersInAnotherOrderAreEqualWithTheSameHashCode () throws Exception
	{
		MimeType a = new MimeType("multipart/related; type=\"text/xml\"; boundary=b1");
		MimeType b = new MimeType("Multipart/Related; boundary=b1; type=\"text/xml\"");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// Finding b in a HashSet built from a shows that equals and hashCode agree across
		// parameter order.
		assertTrue(new HashSet<>(List.of(a)).contains(b));
	}
}
