package com.raldevik.wsclient.jms;

import com.raldevik.util.wsdl.PortExtensionInfoProvider;

import java.util.Map;

/**
 * Provides portions of the APJMS endpoint configuration.
 * These values may be overriden in the APJMSEndpoint element of 
 * the component descriptor.
 */
public interface JmsEPConfigInfoProvider extends PortExtensionInfoProvider
{
  /**
   * Returns the JNDI name of a JMS ConnectionFactory as a string.
   *
   * @return The JNDI name of a JMS ConnectionFactory as a string
   */
  public String getConnectionFactory();

  /**
   * Returns whether the JMS provider is queue based.
   *
   * @return Whether the JMS provider is queue based.
   */
  public boolean isQueueBased();

  /**
   * Returns the JNDI name of the destination as a string.
   *
   * @return The JNDI name of the destination
   */
  public String getDestination();

  /**
   * Return JNDI context properties if any.
   * 
   * @return The JNDI context properties.
   */
  Map getContextProperties();
}
