package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.StackTrace;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.wsclient.BasicExchange;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSRequestProcessor;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Common base class for various listener handlers.
 */
public class JmsHandler
{
  /**
   * Name of this class, from which FQ_CLASS and the logger name are built.
   */
  private static final String CLASS = "JmsHandler";
  private static final String FQ_CLASS = Package.cname(CLASS);
  private static final Logger log = APLogManager.getLogger(FQ_CLASS);

  private static TextManager errors = Package.errors;

  /* constants for read outcomes */
  public static final int READ_SUCCESS = 0;
  public static final int READ_TIMEOUT = 1;
  public static final int READ_ERROR   = 2;

  /* default messaging parameters */
  public static final boolean DEFAULT_TRANSACTED    = true;
  public static final int     DEFAULT_ACK_MODE      = -1;
  /**
   * In milliseconds. Serves as the receive timeout, as the pause between reconnect attempts and as
   * the first warning gap in waitForJms.
   */
  public static final int     DEFAULT_READ_INTERVAL = 2000;

  /* state (from adapter) ---------------------------------------------------*/

  /** JMS endpoint for the listener which owns this handler */
  protected JmsEndpoint m_endpoint;

  /** JMS Endpoint config for m_endpoint */
  protected JmsEndpointConfig m_config;

  /** JMS adapter used to convert messages */
  protected JmsAdapter m_adapter;

  /** WS request processor that receives the converted messages */
  protected WSRequestProcessor m_processor;

  /* transaction parameters */
  protected boolean m_transacted = DEFAULT_TRANSACTED;
  protected int m_ackMode = DEFAULT_ACK_MODE;
  protected int m_readInterval = DEFAULT_READ_INTERVAL;

  /* JMS state --------------------------------------------------------------*/

  protected Destination m_dest;              /* destination to recieve from */
  protected Destination m_replyDest;         /* destination to reply to */
  protected JmsConnection m_connection;         /* cached connection */
  protected Session m_session;               /* cached session */
  protected MessageConsumer m_receiver;      /* the consumer for receiving */

  /*-------------------------------------------------------------------------*/

  /**
   * Construct a handler for the specified adapter.
   */
  public JmsHandler(JmsEndpoint endpoint, WSRequestProcessor processor)
  {
    m_endpoint = endpoint;
    m_config = m_endpoint.getEndpointConfig();
    m_adapter = m_endpoint.getAdapter();
    m_processor = processor;
  }

  /*-------------------------------------------------------------------------
   * operations
   *-------------------------------------------------------------------------*/

  /**
   * Return the name of the JMS endpoint handled by this instance.
   */
  public String getName()
  {
    return m_config.getEndpointName();
  }

  /**
   * Get the underlying JMS endpoint entity.
   */
  public JmsEndpoint getJmsEndpoint()
  {
    return m_endpoint;
  }

  /**
   * Get the JmsEndpointConfig of this handler.
   */
  public JmsEndpointConfig getJmsEndpointConfig()
  {
    return m_config;
  }

  /**
   * Get the JMS Session of this handler.
   */
  public Session getJmsSession()
  {
    return m_session;
  }

  /**
   * Process one JMS Message.
   */
  public void handleMessage()
  {
    // Created before the receive so that the exchange always starts with a response object, even
    // on the one-way path.
    WSMessage response = m_adapter.createMessage(null);
    Message jrequest = recvRequest();

    // Null means no message was received, including after a receive failure. There is nothing to
    // process or commit.
    if (jrequest == null)
      return;

    try
    {
      /* (1) convert the JMS request to web services request */
      WSMessage request = convertRequest(jrequest);

      /* (2) exchange a request for a response */
      BasicExchange exchange = new BasicExchange(request, response);
      m_processor.processRequest(exchange);
      // The processor may leave a different response on the exchange, so it is read back from
      // there rather than kept from the local one.
      response = exchange.getResponse();

      // One-way requests send no reply, but they are still committed below.
      if (!exchange.isOneWay())
      {
        /* (3) convert the Web services response to JMS response */
        Message jresponse = convertResponse(jrequest, response);

        /* (4) send the JMS response out */
        sendResponse(jrequest, jresponse);
      }

      // The commit comes after the reply is sent. In a transacted session, consuming the request
      // and sending the response therefore take effect together, and a failure before this point
      // leaves both uncommitted.
      commit(jrequest);
    }
    catch (TransportException ex)
    {
      // Transport failures end in a commit, so the request is consumed and not redelivered.
      handleException(jrequest, ex);
    }
    catch (Throwable ex)
    {
      // Any other throwable rolls back, so the request can be delivered again.
      handleCriticalException(jrequest, ex);

      // ThreadDeath is rethrown so that the thread can still be stopped. Other throwables end
      // here.
      if (ex instanceof ThreadDeath)
        throw (ThreadDeath) ex;
    }
  }

  /**
   * Logs the failure and commits the request, dropping it. A failing commit is only logged, never
   * thrown.
   */
  public void handleException(Message jrequest, Exception ex)
  {
    log.log(Level.SEVERE,
      "JMS listener {0} failed to process a message: {1}",
      new Object[] { m_config.getEndpointName(), ex.getMessage() });    
    try
    {
      commit(jrequest);
    }
    catch (TransportException ex2)
    {
      log.log(Level.SEVERE,
        "JMS listener {0} failed to rollback a request immediately after a processing failure: {1}",
        new Object[] { m_config.getEndpointName(), ex2.getMessage() });
      
    }
  }
  
  /**
   * Logs the full stack trace and rolls back. A failing rollback is only logged.
   */
  public void handleCriticalException(Message jrequest, Throwable ex)
  {
    log.log(Level.SEVERE,
      "JMS listener {0} encountered an unexpected critical exception during message processing and failed to process a message: {1}",
      new Object[] { m_config.getEndpointName(), StackTrace.getStackTrace(ex) });    
    try
    {
      rollback(jrequest);
    }
    catch (TransportException ex2)
    {
      log.log(Level.SEVERE,
        "JMS listener {0} failed to rollback a request immediately after a processing failure: {1}",
        new Object[] { m_config.getEndpointName(), ex2.getMessage() });
    }
  }

  /**
   * Receive the next message off the JMS queue.
   */
   protected Message recvRequest()
   {
     Message result;

     try
     {
       // Blocks for at most m_readInterval milliseconds.
       result = JmsUtils.receive(m_receiver, m_readInterval);
     }
     catch (JMSException ex)
     {
       log.log(Level.WARNING,
         "JMS adapter {0} failed to receive a message: {1}",
         new Object[] { m_adapter.getAdapterName(), ex.getMessage() });
       
       // Waiting here keeps a broken connection from turning the caller's loop into a stream of
       // immediate failures.
       waitForJms();
       result = null;
     }

     return result;
   }

 /**
  * Wait until it appears that the JMS system is ready for the
  * listener to continue.
  */
  protected void waitForJms()
  {
    // Retries reconnect every m_readInterval ms until it succeeds or the thread is interrupted.
    // Warnings are throttled: with 2000 ms, the first failure at about 2000 ms logs, and later
    // logs come no sooner than 4000, then 8000, then 16000 ms after the previous one.
    long now = System.currentTimeMillis();
    long errorInteval = m_readInterval;
    long nextErrorTime = now + errorInteval;

    while (true)
    {
      try
      {
        Thread.sleep(m_readInterval);
      }
      catch (InterruptedException ex)
      {
        /* an interrupt ends the wait; the caller's loop decides whether to go on */
        return;
      }

      try
      {
        reconnect();

        log.log(Level.INFO,
          "JMS adapter {0} reconnected to {1}.",
          new Object[] { m_adapter.getAdapterName(),
          m_config.getDestinationName() });
       
        return;
      }
      catch (TransportException ex)
      {
        now = System.currentTimeMillis();

        if (nextErrorTime <= now)
        {
          log.log(Level.WARNING,
            "Reconnect to JMS adapter {0} failed to receive a message: {1}",
            new Object[] { m_adapter.getAdapterName(), ex.getMessage() });
              
          /* last error is not ignored, reset the error message print intervals */
          errorInteval *= 2;
          nextErrorTime = now + errorInteval;
        }
      }
    }
  }

  /**
   * Re-establish a JMS connections reading for
   * next request.
   */
  private void reconnect() throws TransportException
  {
    // The cached connection is released first so that connect takes a fresh one from the pool
    // after the config has reconnected.
    releaseConnection();
    m_config.reconnect();
    connect();
  }

  /**
   * Convert JMS request received from the adapter
   * to it's web services message.
   */
  protected WSMessage convertRequest(Message jrequest) throws TransportException
  {
    WSMessage request = null;

    try
    {
      request = m_adapter.convertListenerRequest(this, jrequest);
    }
    catch (JMSException e)
    {
      // JMS failures become TransportException, so handleMessage takes the commit path of
      // handleException for them.
      throw new TransportException(
        3,
        0x20000000,
        errors.getText("JmsHandler-Transport-Exception", new Object[] { e.getMessage() }));
          
    }

    if (log.isLoggable(Level.FINEST))
      log.finest(JmsUtils.messageToStr(jrequest));

    return request;
  }

  /**
   * Convert Web services response message into JMS message
   * ready to be posted on the reply queue.
   */
  protected Message convertResponse(Message jrequest,
                                    WSMessage response)
    throws TransportException
  {
    try
    {
      return m_adapter.convertListenerResponse(this, jrequest, response);
    }
    catch (JMSException e)
    {
      // Same mapping as in convertRequest, with its own message text.
      throw new TransportException(
        3,
        0x20000000,
        errors.getText("JmsHandler-Transport-Exception2", new Object[] { e.getMessage() }));
          
    }
  }

  /**
   * Send a JMS message using an appropriate destination over which
   * a reply was expected.
   */
  protected void sendResponse(Message jrequest, Message jresponse)
    throws TransportException
  {
    MessageProducer sender = null;

    try
    {
      // The request's JMSReplyTo wins over the configured reply destination.
      Destination replyTo = jrequest.getJMSReplyTo();

      if (replyTo == null)
        replyTo = m_config.getReplyTo();

      // With no reply destination at all, nothing can be sent. This TransportException is not a
      // JMSException, so the handler below does not catch it and it passes out unchanged.
      if (replyTo == null)
        throw new TransportException(
          3,
          0x10000000,
          errors.getText("JmsHandler-Transport-Exception3"));
      
      sender = createSender(replyTo);
      JmsUtils.send(sender, jresponse);
      // A producer is created and closed for every response.
      sender.close();

      if (log.isLoggable(Level.FINEST))
        log.finest("Returning response " + JmsUtils.messageToStr(jresponse));
    }
    catch (JMSException ex)
    {
      if (sender != null)
      {
        // The close failure is ignored so that the original JMS error is the one reported.
        try { sender.close(); }
        catch (JMSException x2) { }
      }

      throw new TransportException(
        3,
        0x10000000,
        MessageFormat.format(errors.getText("JmsHandler-Transport-Exception4"), 
        	m_config.getReplyToName(), m_config.getEndpointName(), ex.getMessage()));
    }
  }

  /**
   * Commit the current JMS transaction.
   */
  public void commit(Message jrequest) throws TransportException
  {
    try
    {
      logAction("commit");

      // A transacted commit covers everything done since the last commit, including the response
      // sent. Client ack acknowledges the request. Any other ack mode does nothing here.
      if (m_transacted)
        m_session.commit();
      else if (m_ackMode == Session.CLIENT_ACKNOWLEDGE)
        jrequest.acknowledge();
    }
    catch (JMSException e)
    {
      throw new TransportException(
        3,
        0,
        errors.getText("JmsHandler-Transport-Exception5"), e);
    }
  }

  /**
   * Roll JMS session back.
   */
  public void rollback(Message jrequest) throws TransportException
  {
    try
    {
      logAction("rollback");

      // In client-ack mode, recover makes the session redeliver its unacknowledged messages.
      if (m_transacted)
        m_session.rollback();
      else if (m_ackMode == Session.CLIENT_ACKNOWLEDGE)
        m_session.recover();
    }
    catch (JMSException e)
    {
      throw new TransportException(
        3,
        0,
        errors.getText("JmsHandler-Transport-Exception6"), e);
    }
  }

  /*-------------------------------------------------------------------------
   * connect/disconnect
   *-------------------------------------------------------------------------*/

  /**
   * Return a true if this listener is in "connected" state.
   */
  public boolean isConnected()
  {
    // Connected state is tracked only through m_session.
    return m_session != null;
  }

  /**
    * Connect to JMS queue.
   */
  public void connect() throws TransportException
  {
    logAction("connect");

    // Destinations are read again on every connect, so a connect made by reconnect uses whatever
    // the config holds after m_config.reconnect().
    m_dest = m_config.getDestination();
    m_replyDest = m_config.getReplyTo();

    try
    {
      // The order is required: the session is built on m_connection, and the receiver on
      // m_session.
      m_connection = createConnection();
      m_session = createSession();
      m_receiver = createReceiver(m_dest, null);
    }
    catch (JMSException ex)
    {
      // Releases whatever was created before the failure, so a partial connect leaves no session
      // or connection held.
      unwind();
      throw JmsUtils.connectError(m_config, ex);
    }
  }

  /**
   * Disconnect to JMS queue.
   */
  protected void disconnect() throws TransportException
  {
    logAction("disconnect");

    try
    {
      if (m_session != null)
      {
        // The session is undefined before it is closed, so a sender on this thread can no longer
        // borrow it.
        JmsSessionPool.undefineSession(m_config, m_session);
        // The field is cleared before close, so a failing close leaves nothing for unwind to close
        // again.
        Session s = m_session; m_session = null; s.close();
      }

      if (m_connection != null)
      {
        JmsConnection c = m_connection; m_connection = null;
        // The connection is returned to the pool, not closed.
        JmsConnectionPool.putConnection(m_config, c);
      }
    }
    catch (JMSException ex)
    {
      unwind();
      throw JmsUtils.disconnectError(m_config, ex);
    }
  }

  /**
   * Cleanup and unwind internal state following a forced disconnect.
   */
  protected void unwind()
  {
    // Like disconnect, but ignores every JMS error so that it can run after a failure.
    if (m_session != null)
    {
      JmsSessionPool.undefineSession(m_config, m_session);
      Session s = m_session; m_session = null;

      try { s.close(); }
      catch (JMSException ex) { /* ignore */ }
    }

    if (m_connection != null)
    {
      JmsConnection c = m_connection;
      m_connection = null;

      try { JmsConnectionPool.putConnection(m_config, c); }
      catch (JMSException ex) { /* ignore */ }
    }
  }

  /*-------------------------------------------------------------------------
   * JMS object creation factory methods
   *-------------------------------------------------------------------------*/

  /**
   * Create a Connection.
   */
  protected JmsConnection createConnection() throws JMSException
  {
    return JmsConnectionPool.getConnection(m_config);
  }

  /**
   * Release the Connection.
   */
  protected void releaseConnection()
  {
    if (m_connection != null)
    {
      JmsConnection c = m_connection; m_connection = null;
      JmsConnectionPool.releaseConnection(m_config, c);
    }
  }

  /**
   * Create a Session.
   */
  protected Session createSession() throws JMSException
  {
    Session s =
      JmsUtils.createSession(m_connection, m_transacted, m_ackMode);

    // Registers the session for the current thread. Connect and disconnect must therefore run on
    // the thread that handles messages; a one-way JmsSender call on that thread then reuses this
    // session.
    JmsSessionPool.defineSession(m_config, s);
    return s;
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
  protected MessageConsumer createReceiver(Destination dest, String selector)
    throws JMSException
  {
    return JmsUtils.createReceiver(m_session, dest, selector);
  }

  /**
   * Send out a log statement.
   */
  protected void logAction(String action)
  {
    if (log.isLoggable(Level.FINE))
      log.log(Level.FINE,
        "JMS Handler {0} {1}",
        new Object[] { getName(), action });
      
  }
}
