package com.raldevik.wsclient.jms;

import com.raldevik.util.tracelogging.APLogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;

//<label name="class">
/** Manages JMS connections.  Connections are typically created once and 
 * reused as necessary.  This permits connections
 * to be pooled based on the underlying connection factory,
 * so that connections can be multiplexed whenever possible.
 */

public class JmsConnectionPool 
{
  private static boolean _apDoNotTranslate;
  private static final String CLASS = "JmsConnectionPool";
  private static final String FQ_CLASS = Package.cname(CLASS);

  //<label name="static-fields">
  //////////////////////////////////////////////////////////////////////
  //                           static-fields
  //////////////////////////////////////////////////////////////////////

  /** The log. */
  private static final Logger log = APLogManager.getLogger(FQ_CLASS);

  //<label name="variables">
  ////////////////////////////////////////////////////////////////////////
  //                           variables
  ////////////////////////////////////////////////////////////////////////

  // The proper locking discipline for dealing with the connectin map must
  // be observed here.  All access to it happens inside synchronized (map).
  private static HashMap/*<KeyType, JmsConnection>*/ map 
    = new HashMap/*<KeyType, JmsConnection>*/();

  
  //<label name="get-put">
  ////////////////////////////////////////////////////////////////////////
  //                             get-put
  ////////////////////////////////////////////////////////////////////////

  /** Returns the JMS connection associated with the config, constructing one if necessary.
   *
   * @param  epc The endpoint configuration to use.
   *
   * @return The connection (never null)
   *
   * @throws JMSException on JMS failures, typically when a network-based JMS
   * connection fails.
   */
  public static JmsConnection getConnection(JmsEndpointConfig epc) 
    throws JMSException {
    JmsConnection conn = null;
      
    // Since we are manipulating JmsConnection objects, we don't really 
    // need to hold the lock to deal with it.
    JmsEndpointConfig.Key key = epc.getFactoryKey();
    
    // The physical connection is created under the map lock so that two callers with equal keys
    // cannot both create one, but every pool call waits while one connects.
    synchronized (map) {
      // 1st approximation: search by key...
      conn = (JmsConnection) map.get(key);
      
      // 2nd approximation: create and update mapping
      if (conn == null)  {
        Connection real = JmsUtils.createConnection(epc);
        // The new wrapper already counts this caller, so only the existing-entry branch needs
        // acquire.
        conn = new JmsConnection(epc, real);
        map.put(key, conn);
      }
      else {
        // Each connection returned here must be given back once, through putConnection or
        // releaseConnection, or the count never reaches zero.
        conn.acquire();
      }
    }
     
    // Done!
    return conn;
  }

  /** Releases a connection, which might involve closing an underlying
   * physical connection.  
   * 
   * <p>If the connection being released holds the last reference
   * to a physical JMS connection, this method closes that connection, which
   * can result in network delays.
   * 
   * <p>This method destroys the connection parameter.
   * 
   * @param epc the configuration originally used to create this connection
   * @param conn the connection
   * @exception JMSException when an attempt to close the physical connection
   * fails.
   */
  public static void putConnection(JmsEndpointConfig epc, JmsConnection conn)
    throws JMSException {
    synchronized (map) {
      boolean closed = true; // a failed close has already dropped the connection
      try {
        closed = conn.release();
      }
      finally {
        JmsEndpointConfig.Key key = epc.getFactoryKey();
        // The identity check keeps a newer connection that was pooled under the same key after
        // this one closed.
        if (closed && map.get(key) == conn)
          map.remove(key);
      }
    }
  }
  
  /** Like putConnection, but never throws an exception.  The last
   * physical connection is closed if necessary.
   */
  public static void releaseConnection(JmsEndpointConfig epc, JmsConnection conn) {
    synchronized (map) {
      try {
        // The count drops even when close fails, and the failure is discarded.
        conn.release();
      }
      catch (JMSException ex) { }
      
      // The connection leaves the pool even while others still hold it, but a
      // newer connection pooled in its place stays.
      JmsEndpointConfig.Key key = epc.getFactoryKey();
      if (map.get(key) == conn)
        map.remove(key);
    }
    
  }
  
  /** Return the number of connections in the connection pool. */
  public static int getNumConnections() {
    synchronized (map) {
      // This counts distinct factory keys, not callers holding references.
      return map.size();
    }
  }
  
  /** Close all connections. */
  public static void purgeConnections()  {
    int warnings = 0;
    synchronized (map) {
      for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
        Map.Entry ent = (Map.Entry) iter.next();
        JmsConnection conn = (JmsConnection) ent.getValue();
        try {
          conn.forceClose();
        }
        catch (JMSException ex) {
          // Only the first failure is logged, so the log gets one line however many closes fail.
          if (warnings++ < 1) // limit output
            log.warning("Failed to close a JMS connection: " + ex);
         }
        // The entry is removed even when close failed, so the pool is always empty afterwards.
        iter.remove();
      }
    }
  }
}
