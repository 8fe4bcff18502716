package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;

import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>MessageContent</code> class that models content from a MIME
 * body or an <code>InputStream</code> that is byte oriented.  This class implements multiple 
 * caches meaning that as the content is interrogated it converts and caches
 * the other representations of the content.<p>
 * @see MessageContent
 * @see MessageContentCache
 */
public class BytesMessageContentCache extends MessageContentCache implements MessageContent {
  private static TextManager errors = Package.errors;

	// factory
	public static BytesMessageContentCache create(MessageContentOwner owner,InputStream strm,int length) throws IOException {
		// Reads exactly length bytes, or up to end of stream when length is negative; a shorter
		// stream raises EOFException.
		byte [] b = BytesMessageUtils.readBytes(strm,length);
		return new BytesMessageContentCache(owner,b);
	}

	public BytesMessageContentCache() {
	}

	// a new cache that holds raw bytes
	public BytesMessageContentCache(byte[] b) {
		super();
		m_bytes = b;
		m_hasContent = true;
	}

	// an invalid byte cache (data from content owner)
	public BytesMessageContentCache(MessageContentOwner c) {
		m_owner = c;
	}

	public BytesMessageContentCache(MessageContentOwner c,byte[] b) {
		m_owner = c;
		m_bytes = b;
		m_hasContent = true;
	}
	
	/**
	 * Returns <code>true</code> if this message content object has any body content.
	 * @return true if this message content object has any body content.
	 */
	public boolean hasContent() {
		// Only an invalidated cache with no content asks the owner. A conversion failure is
		// swallowed here, so the result is false.
		if(m_invalid && !m_hasContent) {
			try {
				// get the owner to compute the bytes
				getBytesContent();
			}catch(MessageConversionException ex) {
				// ignore
			}
		} 
		return m_hasContent;
	}

	
	/**
	 * Indicates whether a particular content facet (representation) of the body of this content object exists.
	 * @param facet the facet to check for.
	 * @return <code>true</code> if the facet exists.
	 */
	public boolean hasFacet(MessageContentFacet facet) {
		// Reports only the forms already cached; nothing is converted or parsed to answer.
		if(facet == MessageContentFacet.BYTES)
			return m_bytes != null;
		else if(facet == MessageContentFacet.STRING)
			return m_string != null;
		else if(facet == MessageContentFacet.DOCUMENT)
			return getDoc() != null;
		else
			return false;
	}
	
	/**
	 * Returns the bytes that represent the content of this object.
	 * @return the bytes that represent the content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public byte[] getBytesContent() throws MessageConversionException{
		// if this object is invalid get the bytes from the owner
		if(m_invalid) {
			// While invalid, every call asks the owner again, since m_invalid is not cleared here.
			if(m_owner == null) {
				throw new IllegalStateException(errors.getText("ByteMessage-Illegal-Exception"));
			}

			m_bytes = m_owner.calculateBytes();
			// A null from the owner leaves m_hasContent as it was.
			if (m_bytes != null) {
				m_hasContent = true;
		        }
		}

		return m_bytes;
	}
	
	/**
	 * Get the size of the cached byte content.
	 * @return the size of the byte content, or -1 if no bytes are cached.
	 */
	public int getBytesSize(){
		// -1 means no bytes are cached, so it can be told apart from an empty array (0).
		if (m_bytes == null)
			return -1;
		return m_bytes.length;
	}
	
	/**
	 * Sets the bytes that represent the content of this object.
	 * @param bytes the initial byte content of this object.
	 */
	public void setBytesContent(byte[] bytes) {
		// The other caches are cleared so they are derived again from the new bytes. m_invalid is
		// cleared last so later getters do not replace these bytes with the owner's.
		m_bytes = bytes;
		
		// clear other caches
		setDoc(null);
		m_string = null;
		m_hasContent = true;
		
		// set owner change method
		setModified();
		setChanged();
		m_invalid = false;
	}
	
	/**
	 * Returns the string that represents the content of this object.
	 * @return the string that represents the content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public String getStringContent() throws MessageConversionException {
		if(m_string == null) {
			setStringFromBytes();
		}

		return m_string;
	}
	
	/**
	 * Sets the string that represents the content of this object.
	 * @param str the initial string content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public void setStringContent(String str) throws MessageConversionException {
		// first unset if not set already
		m_hasContent = false;
		
		// set all caches but string first
		// clear other caches
		setDoc(null);
		// m_string must be set before setBytesFromString, which takes no argument. If that
		// conversion throws, m_hasContent stays false and m_invalid is untouched.
		m_string = str;
		setBytesFromString();
		
		// set owner change method
		m_hasContent = true;
		setModified();
		setChanged();
		m_invalid = false;
	}
	
	/**
	 * Returns the Document Object Model that represents the content of this object.
	 * @return the Document Object Model that represents the content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public DocumentInstance getDocumentContent() throws MessageConversionException {
		// A document can only be parsed from bytes. The bytes may come from the owner and may
		// still be null, in which case null is returned.
		if(getDoc() == null) {
			if(m_bytes == null)
				getBytesContent(); // bytes may still be null afterwards
			if(m_bytes != null)
				setDocFromBytes(); // may fail
		} 

		return getDoc();
	}
	
	/**
	 * Sets the Document Object Model that represents the content of this object.
	 * @param doc the initial DOM content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public void setDocumentContent(DocumentInstance doc) throws MessageConversionException {		
		// m_hasContent stays false if setBytesFromDoc throws, so a failed set reports no content.
		m_hasContent = false;
		
		// clear other caches
		setDoc(doc);
		m_string = null;
		setBytesFromDoc();
		
		// set owner change method
		m_hasContent = true;
		setModified();
		setChanged();
		m_invalid = false;
	}
}
