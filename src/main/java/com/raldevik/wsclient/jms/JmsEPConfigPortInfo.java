package com.raldevik.wsclient.jms;

import java.util.Map;

/**
 * Provides portions of the JMS endpoint configuration.
 * These values may be overriden in the APJMSEndpoint element of 
 * the component descriptor.
 */
public class JmsEPConfigPortInfo implements JmsEPConfigInfoProvider
{
  private static boolean _apDoNotTranslate;

  //------------------------ constructors ------------------------

  /**
   * Initializes this provider.
   */
  public JmsEPConfigPortInfo(JmsEndpointConfig config)
  {
    // No copy is made, so later changes to the config show through every getter; the config must
    // be non-null before any getter is called.
    m_epConfig = config;
  }

  //------------------------ JmsEPConfigInfoProvider interface ------------------------

  public String getConnectionFactory()
  {
    return m_epConfig.getFactoryName();
  }

  public Map getContextProperties() 
  {
    return m_epConfig.getContextProperties();
  }

  public String getDestination()
  {
    return m_epConfig.getDestinationName();
  }

  public boolean isQueueBased()
  {
    // This depends on the factory looked up by connect, so it is false until connect has
    // succeeded.
    return m_epConfig.isQueueBased();
  }

  //------------------------ data members ------------------------

  protected JmsEndpointConfig m_epConfig;

}
