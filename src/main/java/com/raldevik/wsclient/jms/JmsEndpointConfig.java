package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.Assert;
import com.raldevik.util.ObjectUtil;
import com.raldevik.wsclient.EndpointAuxConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;

//<label name="class">
/**
 * Configuration information for connecting to a JMS endpoint.
 *
 */
public class JmsEndpointConfig implements EndpointAuxConfig, Cloneable
{
  //////////////////////////////////////////////////////////////////////
  //                             variables
  //////////////////////////////////////////////////////////////////////
  
  private static boolean _apDoNotTranslate;

  // All of the variables are set up from an external configuration, with the
  // exception of: factoryKey and destKey.

  // Initial context parameters
  private Hashtable    contextProperties;  // properties set in the local context,
                                           // usually from JMS extensibility

  private String         factoryName;  // JNDI name of the JMS factory.
  private String      factoryUser;     // optional user for creating the
                                       // JMS connection
  private String      factoryPass;     // optional password for creating the
                                       // JMS connection
  private String         destName;     // JNDI name of the JMS destination
  private String    replyToName;     // JNDI name for the JMS reply (ReplyTO)
                                     // destination

  /** A unique key based on the environment and a JNDI name, used to
   * identify a factory or destination.
   */
  public static class Key {
    private String name;
    private Hashtable env;
    public Key(String name, Hashtable env) {
      this.name = name;
      this.env = env;
    }
    /**
     * This uses the same two fields as equals, so equal keys hash alike.
     */
    public int hashCode() {
      int hash = 0;
      hash = ObjectUtil.hashCode(name, hash);
      hash = ObjectUtil.hashCode(env, hash);
      return hash;
    }
    public boolean equals(Object obj) {
      if (obj instanceof Key) {
        Key k = (Key) obj;
        return ObjectUtil.equals2(name, k.name) && ObjectUtil.equals2(env, k.env);
      }
      // not the same kind of object
      return false;
    }
  }
  
  // SOAPAction support
  private String m_soapActionPropertyName = "SOAPAction";
  /**
   * The map is sorted by key and created on the first setProperty; it stays null until then.
   */
  private Map m_properties;

  // Whether to add a JMS header with message correlation information.
  private boolean createRequestCorrelationHeader = false;

  // Maximum amount, in milliseconds, to wait for a response
  private long timeout = 10000L; // 10 seconds default

  // The relative URL (used only when the endpoint could be a bridge)
  private String relativeUrl;

  // Objects that can only be constructed during connection init
  private ConnectionFactory factory;    // a connection factory
  private Destination dest;             // a destination (queue or topic)
  /**
   * This stays null unless a reply-to name is set when connect runs.
   */
  private Destination replyTo;          // reply destination; this must be a queue

  // Cached keys for factory and destination
  private Key factoryKey;      // identifier for the connection factory
  private Key destKey;    // identifier for the destination
  
  //<label name="constructor">
  ////////////////////////////////////////////////////////////////////////
  //                           constructor
  ////////////////////////////////////////////////////////////////////////

  /** Creates a new, uninitialized object.  Caller must explicitly
   * configure it prior to connection.
   */
  public JmsEndpointConfig() {
    // Nothing to do here.
  }

  //<label name="copy">
  ////////////////////////////////////////////////////////////////////////
  //                           copy and clone
  ////////////////////////////////////////////////////////////////////////
  
  /** Makes an independent copy of the given endpoint configuration.
   */
  public static final JmsEndpointConfig copy(JmsEndpointConfig epc) {
    try {
      return (JmsEndpointConfig) epc.clone();
    }
    catch (CloneNotSupportedException e) {
      // can't happen
      throw new IllegalStateException(e.toString());
    }
  }
  
  public Object clone() throws CloneNotSupportedException {
    // Copy the object, with maps of its own; the JMS objects are shared.
    JmsEndpointConfig cp = (JmsEndpointConfig) super.clone();
    // The copy gets its own table, but its keys and values are the same objects as the original's.
    if (contextProperties != null)
      cp.contextProperties = (Hashtable) contextProperties.clone();
    if (m_properties != null)
      cp.m_properties = new TreeMap(m_properties);
    // keys are made again from the copy's own context properties
    cp.factoryKey = null;
    cp.destKey = null;
    return cp;
  }  

  //<label name="connection">
  ////////////////////////////////////////////////////////////////////////
  //                        connection management
  ////////////////////////////////////////////////////////////////////////
  
  /** Sets up and validates the external configuration of the receiver.  The
   * following arguments are required:
   * <ul>
   * <li>factoryName: the JNDI name of a JMS connection factory</li>
   * <li>destName: the JNDI name of a JMS destination</li>
   * </ul>
   * 
   * These values must be non-null.
   *
   * For purposes of initializing any endpoint which may be a bridge destination, 
   * the following OPTIONAL argument is provided.  If it is not provided, nothing happens.
   *
   * <ul>
   * <li>replyToName: the JNDI name of a JMS destination (use for the reply-to on a 
         send operation when the endpoint is a bridge)</li>
   * </ul>
   * 
   * @param factoryName JNDI name of the connection factory
   * @param destName JNDI name of the destination
   * @param relativeUrl the relative URL of the endpoint
   * @param replyToName JNDI name of the reply-to
   */
  public void init(String factoryName, String destName, String relativeUrl, String replyToName)
    throws TransportException {
    // If values are omitted, we carp.
    Assert.isNotNull(factoryName, "factoryName");
    // No lookup happens here, so isComplete stays false until connect succeeds.
    Assert.isNotNull(destName,    "destName");

    this.factoryName = factoryName;
    this.destName    = destName;
    this.relativeUrl = relativeUrl;
    this.replyToName = replyToName;
  }
  
  // Performs the work of looking up the factory, constructing the contexts...this is used by connect and reconnect.
  private void doConnect() throws TransportException
  {
    // This call takes a while; it should eventually be cached.
    Context ctx = JmsUtils.makeContext(contextProperties);
    
    // A long time...
    factory  = JmsUtils.lookupFactory(ctx, factoryName);
    // The factory is assigned before this lookup, so if the lookup fails the new factory is kept
    // beside the earlier destination.
    dest     = JmsUtils.lookupDestination(ctx, destName);

    // When no name is set, replyTo keeps its earlier value rather than being cleared.
    if (replyToName != null)
      replyTo = JmsUtils.lookupDestination(ctx, replyToName);
  }
  
  /** Lookup and configure the connection by hitting JNDI.  Construct
   * a JNDI context, using provided values and then connect to a factory
   * and destination.
   * 
   * <p>After a successful call, <code>isComplete</code> returns true.
   * 
   * @exception TransportException on failure to get the contxt, failure to look up the
   * JMS objects, or a JNDI naming error
   */
  public void connect() throws TransportException
  {
    doConnect();
  }
  
  public void reconnect() throws TransportException
  {
    // This repeats the same lookups and neither closes nor clears the objects found before.
    doConnect();
  }

  public boolean isCreateRequestCorrelationHeader()
  {
    return createRequestCorrelationHeader;
  }

  public void setCreateRequestCorrelationHeader(boolean createRequestCorrelationHeader)
  {
    this.createRequestCorrelationHeader = createRequestCorrelationHeader;
  }

  //<label name="access">
  ////////////////////////////////////////////////////////////////////////
  //                           access
  ////////////////////////////////////////////////////////////////////////

  /** Returns true if the factory and destination have been looked up. */
  public boolean isComplete() {
    return factory != null && dest != null;
  }

  /** Returns true if this configuration points to a queue. */
  public boolean isQueueBased()
  {
    // This is false before connect, since a null factory is not an instance of any type.
    return (factory instanceof QueueConnectionFactory);
  }

  /** Returns the context properties if any. */
  public Hashtable getContextProperties(){
    return contextProperties;
  }

  /** Set context properties if any. */
  public void setContextProperties(Hashtable contextProperties) {
    this.contextProperties = contextProperties;
  }

  /** Adds other existing context properties if any. */
  public void addInContextProperties(Hashtable newProps)
  {
    if (contextProperties == null) {
      // The caller's table is taken as it is, not copied, so later changes by either side are
      // shared.
      contextProperties = newProps;
      return;
    }
    if (newProps == null) {
      return;
    }
    
    Iterator entries = newProps.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      // A Hashtable holds no null values, so this adds only keys that are absent; entries already
      // present win.
      if (contextProperties.get(entry.getKey()) == null)
        contextProperties.put(entry.getKey(), entry.getValue());
    }
  }

  /** Return the name of the endpoint, in some unspecified syntax that can be
   * resolved to the actual endpoint.  This name appears in log messages
   * when a connection to the endpoint is created.
   */
  public String getEndpointName()  {
    // A connection factory and context cannot be serialized so we just
    // return the name of the factory plus the destination as the name of the endpoint.
    StringBuffer buf = new StringBuffer();
    // A missing name is written as "null". For example, q1, cf and /svc give q1@cf?URI=/svc, and
    // the URL is not encoded.
    buf.append(destName);
    buf.append("@");
    buf.append(factoryName);

    // The optional relative url
    // note: this whole scheme is due for a rewrite...
    if (relativeUrl != null) {
      buf.append("?URI=");
      buf.append(relativeUrl);
    }

    return buf.toString();
  }
  
  public String getReplyToEndpointName()  {
    // A connection factory and context cannot be serialized so we just
    // return the name of the factory plus the reply destination as the name of the endpoint.
    StringBuffer buf = new StringBuffer();
    // With no reply-to name set this gives "null@" followed by the factory name.
    buf.append(replyToName);
    buf.append("@");
    buf.append(factoryName);

    return buf.toString();
  }

  /** Get the connection factory.  This represents the factory
   * that should be used to access the endpoint.
   * 
   * @return the JMS connection factory
   */
  public ConnectionFactory getFactory() {
    return factory;
  }
    
  // Keep this Key; it should be unique to this environment and the name
  // of the factory
  public Key getFactoryKey() {
    if (factoryKey == null) {
      // The key holds this very table, so context properties should not change once the key has
      // been used in the pool map, or lookups under it may miss.
      factoryKey = new Key(factoryName, contextProperties);
    }
    return factoryKey;
  }
  
  
  /** Get the name of the connection factory.  May be used for creating
   * user-defined JNDI context.
   */
  public String getFactoryName() {
    return factoryName;
  }
  
  /** Get the optional user id for this connection factory.  May be used for creating
   * user-defined JNDI context.
   */
  public String getFactoryUser() {
    return factoryUser;
  }
  
  /** Get the optional password for this connection factory.  May be used for creating
   * user-defined JNDI context.
   */
  public String getFactoryPassword() {
    return factoryPass;
  }
  
  /** Set connection factory user and password. */
  public void setFactoryCredentials(String cfUser, String cfPass) {
    // A user without a password gets an empty password; a password without a user is kept as
    // given.
    if (cfUser != null && cfPass == null) cfPass = "";
    
    factoryUser = cfUser;
    factoryPass = cfPass;
  }
  
  /** Get the underlying destination.  Sending to this endpoint means posting
   * to the returned destination.
   */
  public Destination getDestination() {
    return dest;
  }
  
  /**
   * Get the key name of the underlying destination.
   *
   * @return the key name of the underlying destination.
   */
  public Key getDestinationKey () {
    if (destKey == null) {
      destKey = new Key(destName, contextProperties);
    }
    return destKey;
  }
  
  /** Return the name of the destination that this object configures.
   * This method is for the sake of completeness.
   */
  public String getDestinationName() {
    return destName;
  }

  public String getReplyToName() {
    return replyToName;
  }

  /** Get the underlying reply-to; this is how clients get replies.
   * This variable must be a queue, even if this object otherwise configures
   * a topic.
   */
  public Destination getReplyTo()
  {
    return replyTo;
  }
  
  /**
   * Return the relative URL for the endpoint.
   * 
   * @return the relative URL for the endpoint
   */
  public String getRelativeUrl() {
    return relativeUrl;
  }
   
  /**
   * Set the relative URL for the endpoint.
   * 
   * @param relativeUrl the relative URL for the endpoint
   */
  public void setRelativeUrl(String relativeUrl) {
    this.relativeUrl = relativeUrl;
  }
  
  //<label name="other">
  ////////////////////////////////////////////////////////////////////////
  //                             miscellaneous
  ////////////////////////////////////////////////////////////////////////
  
  /** Return the total number of milliseconds to wait for a response before
   * considering the request to have timed out.  This is a "total time",
   * in the sense that a request must complete within the given amount of
   * time since the invocation of its <code>request</code> method; the data
   * in the timeout is not reset by operations on the request.  A zero value
   * means there is no timeout; in such cases,
   * it is appropriate to wait forever.
   *
   * <p>The default value is 10000 milliseconds (=10 seconds).
   */
  public long getTimeout() {
    return timeout;
  }
    
  /** Set the total time in milliseconds to wait for a response before
   * considering response to have timeout out.  It is permissible to set
   * the timeout to zero, which usually means "never".
   */
  public void setTimeout(long timeout) {
    // No range check is made, so any value is stored as given.
    this.timeout = timeout;
  }
  
  /** A set-form of setTimeout that has a side-effect of doing nothing if
   * the timeout value is passed as null.  A non-null value sets the timeout to
   * the given value.
   */
  public void setTimeout(Long timeout) {
    if (timeout != null) {
      this.timeout = timeout.longValue();
    }
  }

  /** Another set-form of setTimeout that converts the value as described in 
   * <code>Long.parseLong</code> before passing it on to the set method.
   * 
   * @exception NumberFormatException when the timeout value cannot be converted
   * to a long according to the method specified in <code>Long.parseLong</code>.
   * 
   */
  public void setTimeout(String timeout) 
    throws NumberFormatException {
    // A null string or one with surrounding spaces throws NumberFormatException. For example,
    // "10000" sets 10 seconds.
    setTimeout(Long.parseLong(timeout));
  }

  public void setProperty(String key, String value)
  {
    if (m_properties == null) {
      m_properties = new TreeMap();
    }
    // Keys are compared in natural order, so a null key throws NullPointerException.
    m_properties.put(key, value);
  }

  public String getProperty(String key)
  {
    if (m_properties == null)
      return null;
    return (String)m_properties.get(key);
  }

  public Map getProperties() {
    // This is the live map, or null before any setProperty.
    return m_properties;
  }

  public String getSoapActionPropertyName() {
    return m_soapActionPropertyName;
  }

  public void setSoapActionPropertyName(String m_soapActionPropertyName) {
    this.m_soapActionPropertyName = m_soapActionPropertyName;
  }
}
