/*
 * Byte content cache fed by a live ByteArrayOutputStream. While the stream is attached, byte,
 * string and document reads first copy it into m_bytes and then defer to BytesMessageContentCache,
 * and the size comes straight from the stream. Every setter and setInvalid drops the stream, so
 * later reads use the cached facets or the owner.
 */
package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.util.xmlaccess.DocumentInstance;

import java.io.ByteArrayOutputStream;

public class BytesStreamMessageContentCache extends BytesMessageContentCache {
	ByteArrayOutputStream m_stream;

	public BytesStreamMessageContentCache(MessageContentOwner owner,ByteArrayOutputStream stream) {
		// The two-argument parent constructor marks content present even though the bytes start
		// null; they are taken from the stream when read.
		super(owner,null);
		m_stream = stream;
	}
	
	  public boolean hasFacet(MessageContentFacet facet) {
		    if(facet == MessageContentFacet.BYTES)
				return m_stream != null;
		else
				return super.hasFacet(facet);
	}
	
	public byte[] getBytesContent() throws MessageConversionException{
		if(m_stream != null)
			m_bytes = m_stream.toByteArray();
		return super.getBytesContent();
	}

	public void setInvalid() {
		m_stream = null;
		super.setInvalid();
		}
	
	public int getBytesSize() {
		if (m_stream != null)
			return m_stream.size();
		return super.getBytesSize();
	}
	
	public void setBytesContent(byte[] bytes) {
		super.setBytesContent(bytes);
		// Dropped after the parent setter so that later reads do not overwrite the new bytes with
		// a stale stream copy.
		m_stream = null;
	}
	
	public void setStringContent(String str) throws MessageConversionException {
		super.setStringContent(str);
		m_stream = null;
	}
	
	public String getStringContent() throws MessageConversionException {
		if(m_stream != null)
			m_bytes = m_stream.toByteArray();
		return super.getStringContent();
	}

	public void setDocumentContent(DocumentInstance doc) throws MessageConversionException {		
		super.setDocumentContent(doc);
		m_stream = null;
	}
	
	  public DocumentInstance getDocumentContent() throws MessageConversionException {
		if(m_stream != null)
			m_bytes = m_stream.toByteArray();
		return super.getDocumentContent();
	}

}
