package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSListener;

public class JmsListener implements WSListener
{
  /** Transaction worker thread */
  protected JmsWorkerThread m_thread;

  /** Associated JMS listener handler instance */
  protected JmsHandler m_handler;

  /*-------------------------------------------------------------------------*/

  public JmsListener(JmsHandler handler)
  {
    // The worker thread and this listener share a single handler.
    m_thread = new JmsWorkerThread(handler);
    m_handler = handler;
  }

  /*-------------------------------------------------------------------------
   * implements WSListener
   *-------------------------------------------------------------------------*/

  /**
   * Get back the listener endpoint.
   */
  public WSEndpoint getEndpoint()
  {
    return  m_handler.getJmsEndpoint();
  }

  /**
   * Initialize the listener.
   */
  public void init() throws TransportException
  {
  }

  /**
   * Notify the listener that it should start listening
   * for incoming requests.
   */
  public void start() throws TransportException
  {
    m_thread.start();
  }

  /**
   * Notify the listener that it should stop listening
   * for incoming requests.
   */
  public void stop() throws TransportException
  {
    // Stopping goes through the worker thread, not the handler.
    m_thread.stop();
  }

  /**
   * Dispose any resources used by this listener.
   */
  public void dispose()
  {
    // Stops the thread as stop does. The TransportException is dropped because dispose declares
    // none.
    try { m_thread.stop(); } catch (TransportException x) { }
  }
}
