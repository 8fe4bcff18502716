package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.ParserFeatures;

import org.w3c.dom.Element;

/**
 * <code>MessageContent</code> is an interface representing the body content of a message. If converted to
 * a different format, it implements a content cache, meaning that it holds onto the source content
 * in its current true form and converts and caches the content of the message into various forms as 
 * needed to meet requests.<p>
 * A content object models message content in character bytes, a String, or a DOM object.  Implementations
 * of these will cache the input source and expose the various types.  Conversions may be arbitrarily
 * expensive so implementations are not required to cache any given form of the data.<p>
 * The implementation of the content object can do whatever is needed to get to the correct form of
 * the object.  For example if the message content can be parsed as a document then the content object
 * can return the <code>DocumentInstance</code> representation of the message.  If the message content
 * must first be decoded from a content encoding or character set to a string, the content object can 
 * do that and return an equivalent string representation of the content.
 * <p>
 * The body may also be made up of a main part plus a number of included byte oriented parts, e.g.
 * attachments.  The attachments must be parts of the MessageContent body, but are not parsed.
 * That is the provider is unaware of the existence of these attached parts and should pass them through
 * to the final destination intact.
 * <p>
 * The nature of the created body is detected via the meta headers, This would include response codes
 * for transports that can return a response code of this nature.  Also the body for some messages might
 * represent an exception.
 *
 * @see com.raldevik.messaging.MessageFactory
 * @see com.raldevik.messaging.MessageConverter
 * @see java.io.InputStream
 *
 */

public interface MessageContent {
  
  /**
	 * Returns <code>true</code> if this message content object has any body content.
	 *
	 * @return true if this message content object has any body content.
	 */
	boolean hasContent();
  
  /**
	 * Indicates whether a particular content facet (representation) of the body of this content object exists.
	 *
	 * @param facet the facet to check for.
	 * @return <code>true</code> if the facet exists.
	 */
	boolean hasFacet(MessageContentFacet facet);
	
	/**
	 * Returns the bytes that represent the content of this object.
	 *
	 * @return the bytes that represent the content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	byte[] getBytesContent() throws MessageConversionException;
		/**
	 * Get the size of the content.
	 *
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	int getBytesSize() throws MessageConversionException;

	/**
	 * Return content encoding that may not be UTF-8 or ASCII
	 */
	String getEncoding();
	
	/**
	 * Sets the bytes that represent the content of this object.
	 *
	 * @param bytes the initial byte content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	void setBytesContent(byte[] bytes) throws MessageConversionException;

	/**
	 * Returns the string that represents the content of this object.
	 *
	 * @return the string that represents the content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	String getStringContent() throws MessageConversionException;
	
	/**
	 * Sets the string that represents the content of this object.
	 *
	 * @param str the initial string content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	void setStringContent(String str) throws MessageConversionException;

	/**
	 * Returns the Document Object Model that represents the content of this object.
	 *
	 * @return the Document Object Model that represents the content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	DocumentInstance getDocumentContent() throws MessageConversionException;
	
	/**
	 * Sets the Document Object Model that represents the content of this object.
	 *
	 * @param doc the initial DOM content of this object.
	 * @throws MessageConversionException if there is a problem converting the content.
	 */
	void setDocumentContent(DocumentInstance doc) throws MessageConversionException;
	
	/**
	 * If the content is a SOAP message or fault then return the document element that
	 * is already parsed.
	 */
	org.w3c.dom.Element getSOAPHeader() throws MessageConversionException;
	
	/**
	 * Invalidates the cache representation of the content.
	 */
	void setInvalid();
	
	/*
	 * setPreferredParserFeatures specifies how the system can improve the parsing of this model.
	 *
	 * @param features the set of features that is preferred by the parsing of this object.
	 */
	void setPreferredParserFeatures(ParserFeatures feats);

	/*
	 * Are functions for the body content to know when changes have occurred.
	 */
	boolean hasChanged();
	/**
	 * Counterpart of hasChanged. Each set...Content method in the content caches calls setChanged
	 * after storing new content, and this is called once those changes have been taken into
	 * account.
	 */
	void setUnchanged();
}
