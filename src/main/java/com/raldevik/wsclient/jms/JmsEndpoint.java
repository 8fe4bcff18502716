package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.Assert;
import com.raldevik.util.StringUtil;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.WSListener;
import com.raldevik.wsclient.WSRequestProcessor;
import com.raldevik.wsclient.WSSender;
import com.raldevik.wsclient.WSSession;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

//<label name="class">
/** A JMS endpoint configuration, copyable via {@link #copy}.
 */

public class JmsEndpoint extends AbstractEndpoint implements Cloneable  {
  //////////////////////////////////////////////////////////////////////
  //                             variables
  //////////////////////////////////////////////////////////////////////
  
  private static boolean _apDoNotTranslate;
  private JmsAdapter adapter;
  private JmsEndpointConfig config; // set via setEndpointConfig
   
  /** Creates an endpoint configuration with a given adapter.
   * This endpoint is not yet complete and must be configured.  The
   * adapter can be freely shared across instances of endpoints.
   */
  public JmsEndpoint(JmsAdapter adapter) {
    this.adapter = adapter;
    Assert.isNotNull(this.adapter, "jms adapter");
  }
  
  /** Create a connection to underlying endpoint.
   */
  public void connect() throws TransportException
  {
    // setEndpointConfig must be called first, because a null config throws NullPointerException
    // here.
    config.connect();
  }
  
  /** Makes an independent copy of the given endpoint configuration.
   */
  public static final JmsEndpoint copy(JmsEndpoint ep) {
    try {
      return (JmsEndpoint) ep.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public Object clone() throws CloneNotSupportedException {
    JmsEndpoint ep = (JmsEndpoint) super.clone();
    // The copy gets its own config so that changes to it do not reach the original; the adapter
    // stays shared.
    ep.config = (JmsEndpointConfig) this.config.clone();
    return ep;
  }

  /** Create a sender for this configuration.  If the configuration is incomplete,
   * null is returned.  No attempt is made to create a connection here.
   */
  public WSSender createSender(WSSession session) {
    WSSender sender;
    // Until config.connect has looked up the factory and destination, this returns null rather
    // than connecting.
    if (!config.isComplete())	{
      sender = null;
    }
    else
    sender = adapter.createSender(this, session);
    
    return sender;
  }
  
  public WSListener createListener(WSRequestProcessor processor)
  {
    WSListener listener;
    // This follows the same rule as createSender, returning null until the lookups have succeeded.
    if (!config.isComplete()) {
      listener = null;
    }
    else {
      JmsHandler handler = adapter.createHandler(this, processor);
      listener = new JmsListener(handler);
    }
    return listener;
  }

  /** Returns the adapter this endpoint was created with.
   */
  public final JmsAdapter getAdapter() {
    return adapter;
  }

  // Set and get the partial object that configures us.
  public final void setEndpointConfig(JmsEndpointConfig conf) {
    config = conf;
  }
  
  public final JmsEndpointConfig getEndpointConfig()  {
    return config;
  }
  
  public String getApWSClientLocation()
  {
    if (config == null)
      return super.getApWSClientLocation();

    StringBuffer buf = new StringBuffer();
    buf.append("apjms");
    buf.append(":///");
    buf.append(config.getDestinationName());
    buf.append("@");
    buf.append(config.getFactoryName());

    // The flag is passed through every call, so the first parameter actually emitted gets "?" and
    // the rest get "&", whichever ones are skipped.
    boolean isFirstParam = true;

    isFirstParam = addParam(buf, isFirstParam, "replyTo", config.getReplyToName());
    isFirstParam = addParam(buf, isFirstParam, "timeout", config.getTimeout());
    isFirstParam = addParam(buf, isFirstParam, "URI", config.getRelativeUrl());
    // JNDI context properties are emitted as "jndi.<name>" parameters
    Hashtable jndiProps = config.getContextProperties();
    if (jndiProps != null) {
      // Hashtable order is not defined, so the jndi parameters can appear in any order, and a key
      // or value that is not a String throws ClassCastException.
      Iterator props = jndiProps.entrySet().iterator();
      while (props.hasNext()) {
        Map.Entry entry = (Map.Entry)props.next();
        isFirstParam = addParam(buf, isFirstParam,
                                "jndi." + (String) entry.getKey(),
                                (String) entry.getValue());
      }
    }
    
    return buf.toString();
  }
  
  private boolean addParam(StringBuffer buf, boolean firstParam, String name, long timeout) {
    // A zero timeout means no timeout, so it is left out of the location.
    if (timeout == 0) {
      // do not emit; keep isFirstParam alive
      return firstParam;
    }
    else {
      return addParam(buf, firstParam, name, Long.toString(timeout));
    }
  }

  private boolean addParam(StringBuffer buf, boolean isFirstParam, String name, String value) {
    if (value == null) {
      // don't emit
      return isFirstParam;
    }
    else {
      // Once anything is emitted this returns false, so later parameters use "&".
      if (isFirstParam) 
        buf.append("?");
      else
        buf.append("&");
      
      buf.append(StringUtil.urlEncode(name));
      buf.append("=");
      buf.append(StringUtil.urlEncode(value));
      return false;
    }
  }
  
}
