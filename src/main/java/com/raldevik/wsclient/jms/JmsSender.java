package com.raldevik.wsclient.jms;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.wsclient.StandardSenderBase;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSession;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

/**
 * JmsSender implements a client-side JMS WS request sender.
 * <p>
 * An instance of this class sends a WS request over a
 * JMS destination and, for two-way requests, reads the
 * response off the reply destination.
 */
public class JmsSender extends StandardSenderBase
{
  /**
   * Define class name and get app and framework loggers.
   */
  private static final String CLASS = "JmsSender";
  private static final String FQ_CLASS = Package.cname(CLASS);
  private static final Logger log = APLogManager.getLogger(FQ_CLASS);

  /**
   * Default transacted session flag.
   */
  protected static final boolean DEFAULT_TRANSACTED = false;

  /**
   * Default session ack mode.
   */
  protected static final int DEFAULT_ACK_MODE = Session.AUTO_ACKNOWLEDGE;

  /** access to error message resource bundle */
  private static TextManager errors = Package.errors;

  /* state (not from adapter) -----------------------------------------------*/

  protected JmsEndpoint     m_endpoint;
  protected JmsEndpointConfig   m_config;
  protected JmsAdapter     m_adapter;
  protected String	   	   m_senderType;
  protected boolean 	 	   m_transacted = DEFAULT_TRANSACTED;
  protected int		       m_ackMode = DEFAULT_ACK_MODE;
  protected int            m_timeout;
  protected Destination     m_dest;
  protected Destination     m_replyDest;
  protected boolean		 	   m_connected;
  protected JmsConnection       m_connection;
  protected Session         m_session;
  /**
   * True when connect created m_session and m_connection itself. False when the session is
   * borrowed from JmsSessionPool.
   */
  protected boolean		       m_ownSession;

  /*-------------------------------------------------------------------------*/

  /**
   * Verify class invariant.
   */
  private void assertClassInvariant()
  {
    // Rule: connected means a session is held; an own session comes with its connection, and a
    // borrowed one with none. Disconnected means neither is held.
    if (m_connected)
    {
      if (m_session == null)
        throw new IllegalStateException(
          errors.getText("JmsSender-Illegal-Exception"));
  
      if (m_ownSession)
      {
        if (m_connection == null)
          throw new IllegalStateException(
            errors.getText("JmsSender-Illegal-Exception2"));
      }
      else
      {
        if (m_connection != null)
          throw new IllegalStateException(
            errors.getText("JmsSender-Illegal-Exception3"));
      }
    }
    else
    {
      if (m_session != null || m_connection != null)
        throw new IllegalStateException(
          errors.getText("JmsSender-Illegal-Exception4"));
    }
  }

  /**
   * Build a new JmsSender instance.
   */
  public JmsSender(WSSession session, JmsEndpoint dest)
  {
    super(session, dest);

    m_endpoint = dest;
    m_config = m_endpoint.getEndpointConfig();
    m_adapter = m_endpoint.getAdapter();
    m_senderType = m_config.isQueueBased()
      ? "queue"
      : "topic";


    m_dest = m_config.getDestination();
    m_replyDest = m_config.getReplyTo();

    // A new instance must start disconnected.
    assertClassInvariant();
  }

  /**
   * Get the JMS Session of this sender.
   */
  public Session getJmsSession()
  {
	return m_session;
  }

  /**
   * Get the underlying JMS endpoint entity.
   */
  public JmsEndpoint getJmsEndpoint()
  {
  	return m_endpoint;
  }

  /**
   * Get the JmsEndpointConfig of this sender.
   */
  public JmsEndpointConfig getJmsEndpointConfig()
  {
  	return m_config;
  }

  /*-------------------------------------------------------------------------
   * operations
   *-------------------------------------------------------------------------*/

  /**
   * Get the current transport default timeout in
   * milliseconds (or 0 = wait forever)
   */
  @Override
  public int getTimeout()
  {
    return m_timeout;
  }

  /**
   * Set the current transport default timeout in milliseconds.
   */
  @Override
  public void setTimeout(int millis)
  {
    m_timeout = millis;
  }

  /**
   * Get connection keep-alive value (if this connection
   * will be kept alive for the next request).
   */
  public boolean isKeepAlive()
  {
    // Every send connects and disconnects, so keep-alive is always false and setKeepAlive has no
    // effect.
    return false;
  }

  /**
   * Set connection keep-alive value.
   */
  public void setKeepAlive(boolean keepAlive)
  {
  }

  /**
   * Return the default authn mechanism id.
   */
  @Override
  public int defaultAuthnMechId()
  {
    return 2;
  }

  /**
   * Return true if the transport supports the specified authn mech id.
   */
  @Override
  public boolean supportsAuthnMechId(int authnMechId)
  {
    switch(authnMechId)
    {
      case 2:
      case 3:
      case 4:
        return true;

      default:
        return false;
    }
  }

  /**
   * Add HTTP credentials to be used for HTTP authentication.
   */
  @Override
  public void addHttpCreds(UserPasswordCredentials usrPwd)
  {
    // Always throws.
    throw new RuntimeException(errors.getText("JmsSender-Runtime-Exception"));
  }

  /**
   * Create a web services protocol expression.
   */
  @Override
  public WSMessage createMessage()
  {
    return m_adapter.createMessage(this);
  }

  /**
   * Determine if the port specified in the URL is available at
   * this point in time.
   */
  @Override
  protected boolean doIsPortAvailable()
  {
    return true;
  }

  /**
   * Invoke a remote service.
   */
  @Override
  public WSMessage send(WSMessage request)
  {
    WSMessage response = null;

    try
    {
      // Each call connects, sends, waits for any reply and disconnects, and keeps no JMS state
      // between calls.
      connect(request);
      updateRequest(request);
      
      Message jrequest = sendRequest(request);
      response = recvResponse(request, jrequest);

      disconnect();
    }
    catch (MessageException ex)
    {
      // Errors are not thrown. State is unwound and the error goes on the response; a reply that
      // was already converted is kept if only disconnect failed.
      unwind();

      if (response == null)
        response = createMessage();

      response.setError(ex);
    }

    return response;
  }

  /**
   * Update the request based on the current sender state.
   */
  protected void updateRequest(WSMessage request) throws MessageException
  {
    addCreds(request);
  }

  /**
   * Send a JMS request. Return a send message.
   */
  protected Message sendRequest(WSMessage request) throws TransportException
  {
    MessageProducer sender = null;

    try
    {
      Message jrequest = m_adapter.convertSenderRequest(this, request);

      // Must run before the send so that a temporary reply destination goes out in the message's
      // JMSReplyTo.
      prepForResponse(request, jrequest);
      
      sender = createSender(m_dest);
      JmsUtils.send(sender, jrequest);

      if (log.isLoggable(Level.FINEST))
        log.finest("Just sent message " + JmsUtils.messageToStr(jrequest));

      // In a transacted own session the request is not delivered until committed, so this commit
      // must come before waiting for the reply. On a borrowed session commit does nothing, and the
      // owner's transaction decides.
      commit(jrequest);
      sender.close();

      // The provider sets JMSMessageID on send, so the returned message can feed
      // getResponseSelector.
      return jrequest;
    }
    catch (JMSException e)
    {
      if (sender != null)
      {
        try { sender.close(); }
        catch (JMSException x2) { }
      }

      throw new TransportException(
        3,
        0x10000000,
        "Failed to send a message to JMS " + m_senderType + " " + //NOI18N
        m_config.getEndpointName(), e);
    }
  }

  /**
   * Determine if the reply destination is undefined.
   */
  private boolean needsTempReplyDest()
  {
    return (m_replyDest == null);
  }

  /**
   * Prepare JMS for the expected response.
   */
  private void prepForResponse(WSMessage request, Message jrequest)
    throws JMSException
  {
    // A temporary destination is used only for two-way requests with no configured reply
    // destination. It is created on m_session, which for two-way requests is always an own
    // session.
    if (JmsUtils.isTwoWay(request) && needsTempReplyDest())
    {
      Destination replyTo;

      if (m_config.isQueueBased())
        replyTo = m_session.createTemporaryQueue();
      else
        replyTo = m_session.createTemporaryTopic();

      jrequest.setJMSReplyTo(replyTo);
    }
  }

  /**
   * Read JMS response.
   */
  protected WSMessage recvResponse(WSMessage wsReq, Message jrequest)
    throws TransportException
  {
    MessageConsumer recver = null;
    WSMessage response;

    if (JmsUtils.isTwoWay(wsReq))
    {
      try
      {
          // A null selector reads every message on the reply destination.
          String selector = getResponseSelector(jrequest);
          recver = createReceiver(jrequest, selector);

          // a timeout set on this sender, else the endpoint's
          long timeout = (m_timeout > 0) ? m_timeout : m_config.getTimeout();

          if (log.isLoggable(Level.FINEST))
            log.finest(
              "About to wait for response with selector : " + selector);

          Message jresponse = JmsUtils.receive(recver, timeout);

          // Only a positive timeout can end in a timeout error. The message reports whole seconds,
          // so 2500 ms shows as 2.
          if (timeout > 0 && jresponse == null)
            throw new TransportException(
              8,
              0x20000000,
              errors.getText("JmsSender-Transport-Exception",
                new Object[] { m_config.getEndpointName(), new Long (timeout/1000), m_config.getReplyToName() }));

          if (log.isLoggable(Level.FINEST))
            log.finest(
              "Just received response " + JmsUtils.messageToStr(jresponse));

          response = m_adapter.convertSenderResponse(this, jresponse);
          // Commits or acknowledges the consumed response, but only on an own session.
          commit(jresponse);
      }
      catch (JMSException e)
      {
          if (recver != null)
          {
            try { recver.close(); }
            catch (JMSException x2) { }
          }

          throw new TransportException(
            3,
            0x20000000,
            errors.getText("JmsSender-Transport-Exception2",
              new Object[] { m_senderType, m_config.getReplyToEndpointName() }), e);
      }
      finally
      {
        // a temporary reply destination serves this request alone
        if (needsTempReplyDest())
        {
          try
          {
            // The consumer is closed before the delete because JMS refuses to delete a temporary
            // destination that still has an open consumer.
            if (recver != null)
              recver.close();

            Destination temp = jrequest.getJMSReplyTo();
            if (temp instanceof TemporaryQueue)
              ((TemporaryQueue) temp).delete();
            else if (temp instanceof TemporaryTopic)
              ((TemporaryTopic) temp).delete();
          }
          catch (JMSException x2) { }
        }
      }
    }
    else
      response = createMessage();

    return response;
  }

  /**
   * Generate appropriate correlation message selector.
   */
  protected String getResponseSelector(Message jrequest)
    throws JMSException
  {
    // A temporary destination serves one request, so no filter is needed. Otherwise replies are
    // matched on the request's correlation ID, falling back to its message ID; for example "ID:42"
    // gives JMSCorrelationID = 'ID:42'.
    if (needsTempReplyDest()) // temporary, no correlation number is necessary
      return null;
    else if (null != jrequest.getJMSCorrelationID())
      return "JMSCorrelationID = '" + jrequest.getJMSCorrelationID() + "'";
    else
      return "JMSCorrelationID = '" + jrequest.getJMSMessageID() + "'";
  }
  
  /**
   * Commit the current JMS transaction.
   */
  public void commit(Message jmsg) throws JMSException
  {
    // A borrowed session's transaction and acknowledgements belong to its owner, so only an own
    // session is committed here.
    if (m_ownSession)
    {
      if (m_transacted)
        m_session.commit();
      else if (m_ackMode == Session.CLIENT_ACKNOWLEDGE)
        jmsg.acknowledge();
    }
  }

  /*-------------------------------------------------------------------------
   * results
   *-------------------------------------------------------------------------*/

  /**
   * Return the status of the sender.
   */
  public int getStatus()
  {
    return Integer.MIN_VALUE;
  }

  /*-------------------------------------------------------------------------
   * connection management
   *-------------------------------------------------------------------------*/

  /**
   * Connect to JMS queue.
   */
  protected void connect(WSMessage req) throws TransportException
  {
    assertClassInvariant();

    try
    {
    	// Only one-way requests may borrow the thread's session. Commit skips borrowed sessions,
    	// so with a transacted borrowed session a two-way request would wait for a reply to a
    	// message not yet delivered.
    	if (!JmsUtils.isTwoWay(req))
    	{
	    	// Get a session from the thread local pool if it exists.
	    	m_session = JmsSessionPool.getSession(m_config);
    	}

      if (m_session != null)
      {
        // A borrowed session means no connection is held, as the invariant requires.
        m_ownSession = false;
      }
      else
      {
        m_ownSession = true;
        m_connection = createConnection();
        m_session = createSession();
      }

      m_connected = true;
    }
    catch (JMSException e)
    {
      unwind();
      throw JmsUtils.connectError(m_config, e);
    }

    assertClassInvariant();
  }

  /**
   * Disconnect to JMS queue.
   */
  protected void disconnect() throws TransportException
  {
    assertClassInvariant();

    try
    {
      if (m_ownSession)
      {
        if (m_session != null)
        {
          // The field is cleared before close, so a failing close leaves nothing for unwind to
          // close again.
          Session s = m_session; m_session = null; s.close();
        }

        if (m_connection != null)
        {
          JmsConnection c = m_connection; m_connection = null;
          JmsConnectionPool.putConnection(m_config, c);
        }
      }
      else
      {
        Session s = m_session; m_session = null;
        // A borrowed session goes back through putSession and stays open for its owner.
        JmsSessionPool.putSession(m_config, s);
      }

      m_connected = false;
      m_ownSession = false;
    }
    catch (JMSException e)
    {
      unwind();
      throw JmsUtils.disconnectError(m_config, e);
    }
    finally
    {
      assertClassInvariant();
    }
  }

  /**
   * Cleanup and unwind internal state following a forced disconnect.
   */
  protected void unwind()
  {
    if (m_ownSession)
    {
      if (m_session != null)
      {
        Session s = m_session; m_session = null;

        try { s.close(); }
        catch (JMSException ex) { /* ignore */ }
      }

      if (m_connection != null)
      {
        JmsConnection c = m_connection; m_connection = null;

        try { JmsConnectionPool.putConnection(m_config, c); }
        catch (JMSException ex) { /* ignore */ }
      }
    }
    else
    {
      Session s = m_session; m_session = null;
      JmsSessionPool.putSession(m_config, s);
    }

    m_connected = false;
    m_ownSession = false;

    assertClassInvariant();
  }

  /*-------------------------------------------------------------------------
   * JMS object creation factory methods
   *-------------------------------------------------------------------------*/

  /**
   * Create a JMS Connection.
   */
  protected JmsConnection createConnection() throws JMSException
  {
    return JmsConnectionPool.getConnection(m_config);
  }

  /**
   * Create a JMS Session.
   */
  protected Session createSession() throws JMSException
  {
    // This session is not defined in JmsSessionPool, unlike the handler's, so it can never be
    // borrowed.
    return JmsUtils.createSession(m_connection, m_transacted, m_ackMode);
  }

  /**
   * Create a JMS Sender.
   */
  protected MessageProducer createSender(Destination dest)
    throws JMSException
  {
    return JmsUtils.createSender(m_session, dest);
  }

  /**
   * Create a JMS Receiver.
   */
  protected MessageConsumer createReceiver(Message req, String selector)
    throws JMSException
  {
    // Uses the request's JMSReplyTo if set, else the configured reply destination.
    Destination dest = req.getJMSReplyTo();

    if (dest == null)
      dest = m_replyDest;

    return JmsUtils.createReceiver(m_session, dest, selector);
  }

  /*-------------------------------------------------------------------------
   * unsupported methods
   *-------------------------------------------------------------------------*/

  /**
   * Return the default port number for the specified URI.
   */
  @Override
  protected int getDefaultPort(URI uri)
  {
    return 0;
  }
}
