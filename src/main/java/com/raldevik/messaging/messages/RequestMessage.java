package com.raldevik.messaging.messages;

import com.raldevik.messaging.WebMethod;
import com.raldevik.util.security.RequestIdentity;

/**
 * A sepcialized transport message class for receiving request messages. <code>RequestMessages</code>contain the
 * requesting client's path (used for applying policies to the request message based on the client's path) along with the
 * client's IP address
 *
 *
 */
public interface RequestMessage extends TransportMessage {

  /**
   * Returns the WebMethod extracted from the message in its raw state. This may be the routing direction (e.g. pub,
   * sub), operation (e.g. put, post, etc.) or resource (e.g. xml)?
   *
   * @return WebMethod for this request message.
   */
  WebMethod getWebMethod();  // add lookup by resource ?

  /**
   * Replaces the value getWebMethod returns. That getter is documented as the value extracted from
   * the message in its raw state, so overwriting it changes what later readers take as the raw
   * method.
   */
  void setWebMethod(WebMethod webMethod);  // add lookup by resource ?

  /**
   * Returns the raw Soap Action header as an unstripped WebMethod string. This method may be used by protocols when
   * there is a logical equivalency among the soah header and another raw attribute of the original message.
   *
   * @return soap action header sent in the original message
   */
  String getSoapAction();

  /**
   * Sets the raw SOAP Action returned by getSoapAction. It is documented as unstripped, so values
   * should be stored as received rather than normalized.
   */
  void setSoapAction(String soapAction);

  /**
   * Returns the path sent along with the request message. This path is most often only useful when processing SOAP
   * messages, but can be a general path used to determine aspects of the request message. The path always starts with
   * the '/' character and never ends with this character:
   *
   * <code>getRequestPath();
   *
   * @return request path of the request message.
   */
  String getRequestPath();

  /**
   * Values should keep the form documented for getRequestPath: starting with '/' and never ending
   * with it. Callers may rely on that shape when matching client paths to policies.
   */
  void setRequestPath(String requestPath);

  /**
   * Returns the entire Request URI that was used to route this request. This is the exact same URI that was used in the
   * HTTP request's first line.
   *
   * @return requestUri This is the exact same URI that was used in the HTTP request's first line.
   */
  String getRequestUri();

  /**
   * Returns the client socket address from where the requester sent the request message into the server.
   */
  String getClientAddress();

  /**
   * provides access to the security issued tracker security subject
   */
  RequestIdentity getRequestIdentity();

  /**
   * Returns the timestamp in milliseconds at which the Request arrived.
   *
   */
  long getStartTimeMillis();

  /**
   * Returns the unique fingerprint identified for this request.
   * @return a string that represents the unique fingerprint for this request.
   */
  String getMsgFingerprint();

  /**
   * Returns a string that is used to identify this interaction from beginning to end.
   *
   * @return the interaction Id.
   */
  public String getInteractionId();

  /**
   * Returns a unique ID assigned to this instance of the Request.  Used to correlate this request with
   * ResponseMessage and SenderRequestMessage.
   *
   * @return requestId of this request
   */
  public String getRequestId();

  // @todo: should get TransportProperties for mappings, protocol, and url for xml name updates.
}
