package com.raldevik.wsclient.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

/** Representation of a physical JMS connection, which is shared amongst multiple
 * callers in case of a multiplexed connection.  Exclusive connections are not typically
 * held within a JmsConnection, but including them here allows exclusive connections
 * to participate in the code path for multiplexed connections.  Only generic JMS connections
 * are contained within; objects obtained from these connections might present the 
 * same connection to multiple callers, if multiplexing is in force.
 */
public class JmsConnection  
{
  private static boolean _apDoNotTranslate;

  // Any JmsEndpointConfig that caused the connection to be created
  protected JmsEndpointConfig config;
  
  // The connection itself
  protected Connection connection;
  
  // Number of caller who believe we are alive
  private int refs;
  
  //<label name="constructor">
  ////////////////////////////////////////////////////////////////////////
  //                           constructor
  ////////////////////////////////////////////////////////////////////////
  
  /** Wraps the given connection with a reference count of one.
   */
  public JmsConnection(JmsEndpointConfig config, Connection connection) {
    this.config = config;
    this.connection = connection;
    // The count starts at one because the creator holds the first reference; the pool hands a new
    // connection to its caller without calling acquire.
    refs = 1;
  }
  
  //<label name="access">
  ////////////////////////////////////////////////////////////////////////
  //                             access
  ////////////////////////////////////////////////////////////////////////
  
  /** Get the underlying connection.  It is permitted to call this method
   * without releasing this object; release acts as a reference count.
   */
  public Connection get() {
    // This returns null once the last release or forceClose has run, because both clear the field.
    return connection;
  }
  
  //<label name="release">
  ////////////////////////////////////////////////////////////////////////
  //                             release
  ////////////////////////////////////////////////////////////////////////
  
  /** Increase reference count for this connection by one. */
  public void acquire() {
    synchronized (this) { refs++; }
  }
  
  /** Release this connection.
   * 
   * <p>If the reference count goes to zero, this call destroys any 
   * underlying objects and returns true.  Otherwise, it 
   * decrements the reference count and returns false.
   * 
   * <p>This call conforms to the approved method for releasing factory objects.
   * 
   * @return true if the object was destroyed as a result of this call, false
   * if other parties still hold references to the factory.
   * @exception JMSException if the factory tries to close the underlying
   * physical connection (if it was created from one) and 
   * a failure occurs.
   */
  public boolean release() throws JMSException {
    boolean closed = false;
    synchronized (this) {
      // Only the call that still finds a connection closes it, so releases beyond that point
      // return false and close nothing.
      if (--refs <= 0 && connection != null) {
        closed = true;
        Connection c = connection;
        // The field is cleared before close, so if close throws, the object is still treated as
        // closed and no later call closes it again.
        connection = null;
        c.close();
      }
    }
    return closed;
  }
    
  /** Make next reference "dead"; never throws.
   * This call is semantically identical to release, except that it does
   * not throw an exception.  It should be used in "unwinding" situations 
   * where the call would not otherwise be feasible.
   * 
   * <p>In the current implementation, any exception arising from this call
   * is merely consumed.  In the future, a message might be written into a
   * log.
   */
  public void unwind() {
    // best we can do...
    try {
      // The count is decremented just as in release, so each reference is given back exactly once
      // by either call.
      release();
    }
    catch (JMSException ex) {
      // FIXME: probably log a debug message
    }
  }

  /** Close the connection irrespective of reference count.
   * This call is appropriate when connections are being "taken down".
   */
  public void forceClose() 
    throws JMSException {
    // The field and count are cleared before close, so a later release or unwind returns false
    // even if this close throws.
    if (connection != null) {
      Connection c = connection;
      connection = null;
      refs = 0;
      c.close();
    }
  }
  
}
