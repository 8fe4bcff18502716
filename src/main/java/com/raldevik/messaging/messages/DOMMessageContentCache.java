package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;

/**
 * A concrete implementation of the MessageContent and MessageContentCache 
 * interfaces that models content originating from a DOM object.<p>
 *
 * If the content is set to bytes or a String it is parsed into a Document right away.
 * If the content is set to an existing Document, then the byte and String
 * representations are only constructed as needed. <p>
 *
 * @see MessageContent
 * @see MessageContentCache
 */
public class DOMMessageContentCache extends MessageContentCache implements MessageContent {
  private static TextManager errors = Package.errors;

	public DOMMessageContentCache() {
	}

	public DOMMessageContentCache(MessageContentOwner owner) {
		m_owner = owner;
	}

	
	/**
	 * Clears all data cached in this object. That is, sets all data to uninitialized. Body content
	 * will regenerated from the Owner as needed.
	 */
	public void setInvalid () {
		// The parsed document is also dropped, because getDocumentContent rebuilds it from the
		// owner's bytes.
		super.setInvalid();
		setDoc(null);
	}

	/**
	 * Returns <code>true</code> if this message content object has any body content.
	 * @return true if this message content object has any body content.
	 */
	public boolean hasContent() {
		// Content is computed by building the document. A parse failure is swallowed, so the
		// result is false.
		if(m_invalid && !m_hasContent) {
			try {
				getDocumentContent();
			} catch (MessageConversionException ex) {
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
		// Reports only the forms already cached; nothing is serialized or parsed to answer.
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
	public byte[] getBytesContent() throws MessageConversionException {		
		// Bytes are serialized from the document only on first request and are then cached.
		if(m_bytes == null)
			setBytesFromDoc();
		return m_bytes;
	}

	/**
	 * Get the size of the cached byte content.
	 * @return the size of the byte content, or -1 if no bytes are cached.
	 */
	public int getBytesSize(){
		// -1 means no bytes are cached, which differs from an empty array (0).
		if (m_bytes == null)
			return -1;
		return m_bytes.length;
	}

	/**
	 * Sets the bytes that represent the content of this object.
	 * @param bytes the initial byte content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public void setBytesContent(byte[] bytes) throws MessageConversionException {
		m_bytes = bytes;

		// clear other caches
		setDoc(null);
		m_string = null;
		// Parsing happens at once. If it throws, the new bytes are already stored, the other
		// caches are cleared and m_hasContent keeps its old value.
		setDocFromBytes();

		// set owner change method
		m_hasContent = true;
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
		if(m_string == null)
			setStringFromDoc();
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
		m_string = str;
		// If parsing the string throws, m_hasContent stays false and m_invalid is untouched.
		setDocFromString();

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

		// While invalid, every call fetches bytes from the owner again and reparses them, since
		// m_invalid is not cleared here. Without an owner this throws IllegalStateException.
		if(m_invalid) {
			if(m_owner == null) {
				throw new IllegalStateException(errors.getText("DOMMessage-Illegal-Exception"));
			}
			m_bytes  = m_owner.calculateBytes();
			// A null from the owner returns whatever document is already cached.
			if (m_bytes != null) {
				setDocFromBytes();
				// set owner change method
				m_hasContent = true;
			}
		}
		
		return getDoc();
	}
	
	/**
	 * Sets the Document Object Model that represents the content of this object.
	 * @param doc the initial DOM content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	public void setDocumentContent(DocumentInstance doc) throws MessageConversionException {		
		// first unset if not set already
		m_hasContent = false;
		
		// set all caches but doc first
		m_bytes = null;
		// The old bytes and string are cleared so they are serialized again from this document
		// when requested.
		setDoc(doc);
		m_string = null;
		
		// set owner change method
		m_hasContent = true;
		setModified();
		setChanged();
		m_invalid = false;
	}
}
