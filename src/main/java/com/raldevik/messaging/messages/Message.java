package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

/**
 * A message represents a single unit of information to be sent across a
 * <code>LightAmericaMessenger</code>.  Although this messaging interface
 * focuses on messages whose body is in the text/xml or application/soap+xml
 * content types, it is generic enough to encompass other data formats as
 * well.  It achieves this by allowing the message to be "lightly" parsed by
 * its MIME properties and its body can be accessed in a variety of ways, as
 * bytes, a String or in a DOM, backed by an original byte stream.
 * <p>
 * Messages also have the concept of metadata or properties.  Most metadata is 
 * represented by MIME headers in the message body.  The metadata may be 
 * accessed from the message body of from the <code>Message</code> interface.
 * <p> 
 * This layered design allows for the cases where parsing the entire message 
 * DOM is expensive and/or unnecessary in many cases.  For example, a
 * predominant use case for messages is to route them across a Provider, which means 
 * they can simply flow through an in memory byte buffer. In addition, message 
 * content may be easily flushed out to the stream after changes and content accessed
 * from the input stream. For example setting a header may simply involve bringing the
 * body - or a portion of the body  - out of the byte buffer, setting a header, and 
 * flushing the body back into the streeam.
 * <p> 
 * The basic units of communication across a messenger are <code>RequestMessage</code>
 * and <code>ResponseMessage</code> objects.
 * <p>
 * <em>Call Semantics<em>
 * <p>
 * <em>Request Message<em>
 * <ul>
 * <li> A request message is passed from a client to one of its defined Service endpoints.
 * <z>
 * <li> For synchronous clients a Messenger will call <code>dispatchRequestMessage</code>.  It will
 * block until the response is returned by calling <code>dispatchResponseMessage</code>.
 * <z>
 * <li> For asynchronous clients a Messenger will call <code>dispatchRequestMessage</code> and 
 * return immediately. At a later time the Messenger will call <code>dispatchResponseMessage</code>.
 * <z>
 * <li> Clients will <b>not</b> attempt to persist request messages given to them.
 * <z>
 * <li> If a client wants to retry a request it may do so by creating the request message again or
 * cloning the original message. 
 * <z>
 * <li> Once a request message has been successfully received by the messenger the  
 * <code>Messenger</code> will own the message and is not allowed to access, persist or change 
 * the message object received by a client unless Service specific processing requires
 * modifing the message.  In all other cases the message should be cloned.
 * <z>
 * <li> After <code>dispatchRequestMessage</code> has returned the request message may be destroyed
 * or cleaned up by the client.
 * </ul>
 * <em>Response Message<em>
 * <ul>
 * <li> A response message is passed from a Service endpoint to its client.
 * <z>
 * <li> For synchronous responses a client will call <code>dispatchRequestMessage</code>. It will
 * block until the response is returned. The Messenger will create the response message and return it.
 * <z>
 * <li> For asynchronous responses a client will call <code>dispatchRequestMessage</code> and 
 * return immediately. At a later time the Messenger will call <code>dispatchResponseMessage</code>.
 * <li> Messenger's will <b>not</b> attempt to persist message responses coming from endpoints.
 * <z>
 * <li> If a Messenger wants to retry a response it may do so by creating the response message again or
 * cloning the original message. 
 * <z>
 * <li> Once a response message has been received from the endpoint,for both asynchronous and
 * synchronous cases, the message is owned by the client and both the Messenger and the endpoint are
 * not allowed to access, persist or change the message object received by a client, except in the 
 * case of cloning the message for retry purposes. At that time the Messenger will need to clone
 * the messages to prevent its sending the client or endpoint a message that could influence future
 * communication.
 * <z>
 * <li> After <code>dispatchResponseMessage</code> has returned the response message may be destroyed
 * or cleaned up by the endpoint.
 * <z>
 * </ul>
 * <p>
 * The Service's serviceType defines the types of messages accepted by a service endpoint.  Client's
 * may use <code>LightAmericaService</code> objects to determine if a call to 
 * <code>dispatchRequestMessage</code> will succeed for the given message.
 * <p>
 * <em>Exceptions</em>
 * <p>
 * Certain pre-defined exceptions may be passed back with response messages and turned into exceptions on 
 * client with the <code>LightAmericaServicingException</code> class or one of its derived classes.
 * <p>
 * <em>Endpoint Addresses</em>
 * <p>
 * Endpoint parents can have endpoint addresses of many flavors, for example HTTP 
 * endpoints are often specificed by a URL.  BCF endpoints are most often specified as a 
 * host:port;lcf;port;ccf triplet.  Messengers can reasonably manage a list of endpoint addresses
 * for a given endpoint.  For example in a round-robin or failover schema.  When a <code>LightAmericaService</code>
 * has more than one address it means that client will choose one or more of the endpoints for communication 
 * with the Service.
 * <p>
 * Normally a response message is sent back to the client using the same connection that was used to send the
 * request message, but in exceptional cases another connection may need to be used to return the 
 * response message to a  client.  The most common example of this is for a response coming from asynchronous 
 * SOAP over HTTP responses, which may come back using a new connection as their response.
 * <p>
 * For this case the response message is passed the address property.  The messenger should make a best 
 * effort to pass the response back to the same endpoint address from which the message came.
 * <p>
 * In some clients the response message object may have originated from an endpoint and may be the result
 * of a failover recovery.  In this case, if the client has not changed the value of the message address
 * then the client may be able to resend the message using that endpoint address.
 * <p>
 * <em>Message Life Cycle</em>
 * <p>
 * Messages may be peristed to storage by client applications.  However, messengers are not allowed to 
 * persist request messages or Response messages received by applications from endpoints.
 * <p>
 * A messenger implementation must persist messages that originate from an endpoint and are destined for
 * a client.  So for example a DirectMessenger within a single LVM that invokes an endpoint will first
 * persist the response message before returning it to a client.  This is a requirement of the way that
 * message delivery is <code>failover-NAYS</code> and <code>in-doubt-NAYS</code>, that is no message may be 
 * lost.
 *
 * @see RequestMessage
 * @see ResponseMessage
 * @see com.raldevik.messaging.service.LightAmericaService
 */

public interface Message {

	/**
	 * Returns the mime type of the content of this message.
	 *
	 * @return the mime type of the content of this message.
	 */
	public MimeType getMediaType();

	/**
	 * Sets the mime type of the content of this message.
	 *
	 * @param t the mime type of the content of this message.
	 */
	public void setMediaType(MimeType t);
	
	/**
	 * Returns a string representation of the message type the message
	 * represents.  The message types may imply a particular set of message
	 * properties and content.  In the most general cases the message type
	 * specifies a URN that specifies a particular service type.
	 *
	 * @return a string representing the message type.
	 */
	public String getMessageTypeName();

	/**
	 * Returns the value of the named message header.
	 * <p>
	 * LightAmerica messages consist of MIME headers and a message body.  The message headers are represented by a simple
	 * name/value pair in which the value is a single string.
	 * <p>
	 * Standard message header names are chosen to mimic HTTP headers, especially for SOAP messenger types.
	 *
	 * @param headerName the property name.
	 * @return the header value.
	 */
	public String getMessageHeader(String headerName);

	/**
	 * Adds a property name to the provided value.  The value provided will be added to the FIFO stack of 
	 * any previously set values for the same property.  Null values add an empty property name value.
	 * <p>
	 * LightAmerica messages consist of MIME headers and a message body.  The message properties is a mutlivalued
	 * name/value pair.
	 *
	 * @param headerName the property name.
	 * @param value the property value.
	 */
	public void addMessageHeader(String headerName, String value);

	/**
	 * Sets a property name to the provided value.  The value provided will replace any previously set values for
	 * the same property.  Null values remove the property from the message metadata.
	 * <p>
	 * LightAmerica messages consist of MIME headers and a message body.  The message properties is a mutlivalued
	 * name/value pair.
	 *
	 * @param headerName the property name.
	 * @param value the property value.
	 */
	public void setMessageHeader(String headerName, String value);

	/**
	 * Enumerates the property names associated to this message.
	 *
	 * @return the property names associated to this message.
	 */
	public MessageHeaderIterator getMessageHeaders();

	/**
	 * Returns <code>true</code> if this is a multipart message else it returns <code>false</code>.
	 * If the message is a Multi-Part message, later access to the parts of the message can be quite
	 * inefficient; at that point the messae may be factored into multiple part parts, which is a relatively
	 * expensive operation.
	 *
 	 * @return <code>true</code> if this is a multipart message else it returns <code>false</code>.
	 * @exception MessageException if there is an error reading the MIME content type of the message body.
	 */
	public boolean isMultiPart() throws MessageException;
	
	/**
	 * Returns a list of the parts of a multi part message.
	 *
	 * @return a list of the parts of a multi part message.
	 * @exception MessageException if there is no content type.
	 */
	public MessagePartList getPartList() throws MessageException;
	
	/**
	 * Sets the message parts via a <code>MessagePartList</code>.
	 *
	 * @param parts the multi-part list.
	 * @exception MessageException if there is an error converting the message multi-part list
	 * to a MIME content.
	 */
	public void setPartList(MessagePartList parts) throws MessageException;
	
	/**
	 * Returns this message body, implements the message body in the form
	 * of multiple caches.
	 *
	 * @return the message body.
	 */
	public MessageContent getMessageContent();
	
	/**
	 * Writes unwritten out message properties to the base load of the message.
	 * @exception MessageException if there is an error writing the message to its base load.
	 */
	public void flushChanges() throws MessageException;
  
	/**
	 * Dumps the properties of this message to the given formatter for debug purposes.
	 * @param formatter the formatter receiving the dump.
	 */
	public void dumpProperties(MessageFormatter formatter);
}
