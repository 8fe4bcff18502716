package com.raldevik.container.impl.jboss;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.ContainerNotReadyException;
import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.UriCanonicalizer;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.remoting.InvokerLocator;

/**
 * Class that implements the ContainerInformation interface specific to the JBoss container. The
 * JBoss container information is obtained from the MBean server.
 * 
 * @see com.raldevik.container.ContainerInformation
 * 
 */
public class JBossContainerInformation extends BaseContainerInformation implements ContainerInformation {

	private static boolean _apDoNotTranslate;
	public static final String JBOSS_CONTAINER_INFORMATION_VERBOSITY = "com.raldevik.container.jboss.verbose";
	protected static boolean isVerbose = false;
	static PrintStream _out = null;

	static {
		_out = System.out;
		String debugString = System.getProperty(JBOSS_CONTAINER_INFORMATION_VERBOSITY);
		// Verbose output is on only when the property equals "true", ignoring case. Any other
		// value, or no value, leaves it off.
		isVerbose = (debugString != null && "true".equalsIgnoreCase(debugString)) ? true : false;
	}
	public static void setPrintStream(PrintStream out) {
		// A null stream is ignored, and the previous stream stays in use.
		if (out != null) _out = out;
	}	
	public static void out(String mesg) {
		_out.println(mesg);
	}
	
	static final String JBOSSAS_NAME = "JBossAS";// BE CAREFUL WHILE CHANGING CASE
	static final String JBOSSAS_BASE_VERSION = "4.0.5 GA";
	
	// Holds the JBossContainerException from the last failed attempt to fetch the MBeans.
	protected static JBossContainerException mbeanExceptionOnPreviousAttempt = null;
	
        protected static URL serverDeployLocation = null; 
        protected static URL jbossHomeLocation = null;
	
	private static boolean exceptionWhileFetchingDeployLocation = false;
	
	// If there is a JBossServerConfigException while reading the server.xml file, we don't want to
	// repeat the attempt beyond the first time to save cycles.
	private	static boolean exceptionWhileReadingServerXmlFile = false;
	
        private	static boolean attemptFileBasedApproachAgain = true;
	
	// The parser used to read the server.xml file.
	protected static JBossWebCatalinaConfigParser serverXmlParser = null;
	
	protected static int jrmpPort = -1;
	protected static int ejb3Port = -1;
	protected static int jmsPort = -1;
	
	protected static List secureAddresses = new ArrayList();
	protected static List nonSecureAddresses = new ArrayList();
	
	protected static String primarySecureBaseAddress = null;
	protected static String primaryNonSecureBaseAddress = null;
	
	protected static Logger logger = BaseContainerInformation.m_logger;

	/**
	 * The order matters. postInitialize reads the address lists and primary addresses that
	 * initialize fills, and it runs only if initialize does not throw.
	 */
	public JBossContainerInformation() throws ContainerNotReadyException, JBossContainerException {
		// Obtain base URLs of the JBoss Container.
		preInitialize();
		initialize();
		postInitialize();
		
	}

	/*
	 * @see com.raldevik.container.impl.BaseContainerInformation#preInitialize()
	 */
	protected void preInitialize() {
		m_name = JBOSSAS_NAME;// JBoss Application Server
		m_version = JBOSSAS_BASE_VERSION;
		// This gives "JBossAS 4.0.5 GA".
		m_serverInfo = (m_name + " " + m_version);

	}

	/*
	 * @see com.raldevik.container.impl.BaseContainerInformation#initialize()
	 */
	protected void initialize() throws ContainerNotReadyException,
			JBossContainerException 
	{
        Exception jbossMbeanExcp = null;
        Exception jbossConfigExcp = null;
		// Every field this method fills is static, so a second instance reuses what an earlier one
		// found. The early return needs at least one address and both the JRMP and EJB3 ports.
		// With only some of them, the MBeans are queried again, and lookups that already succeeded
		// are skipped by the guards below.
		if( (nonSecureAddresses.size()>0 || secureAddresses.size()>0 )
		   && ejb3Port>0 && jrmpPort>0 
		  )
		{
			// We already did it, and it worked, use the results
			return;
		}
		try {

			MBeanServer jbossMBeanServer = null;

			jbossMBeanServer = MBeanServerLocator.locateJBoss();

			if (jbossMBeanServer != null) {
				
				// If the addresses have already been found out do not do it again.
				if(nonSecureAddresses.size() <= 0 && secureAddresses.size() <= 0)
				{
				    determineAddressesFromMBeansAtRuntime(jbossMBeanServer);
				}
				if(secureAddresses.size() <= 0 && nonSecureAddresses.size() <= 0)
				{
				    logger.log(Level.FINE, "Could not obtain information from MBeans.");
				}
				else
				    logger.log(Level.FINE, "Obtained secure and/or non-secure address from MBeans.");
	        
				if( isVerbose) {
					if( secureAddresses.size() > 0)
					{
						out("DEBUG Secure Addresses Obtained from MBeans:");
						for(Iterator iterator = secureAddresses.iterator(); iterator.hasNext();)
						{
							String addr = (String) iterator.next();
							out("DEBUG ** " + addr);
						}
                        out("DEBUG ");
					}
		        
					if( nonSecureAddresses.size() > 0)
					{
		                out("DEBUG NonSecure Addresses Obtained from MBeans:");
		                for(Iterator iterator = nonSecureAddresses.iterator(); iterator.hasNext();)
		                {
		                    String addr = (String) iterator.next();
		                    out("DEBUG ** " + addr);
		                }
	                    out("DEBUG ");
					}
				}
		    
				// If the JRMP/EJB3 port has already been determined do not do it again.
				if(jrmpPort <= 0)
					determineJRMPPort(jbossMBeanServer);
				if(ejb3Port <= 0)
					determineEJB3Port(jbossMBeanServer);
				// This call has no guard and runs on every pass, and each accepted acceptor adds
				// to nonSecureAddresses. The calls above run in order, so an exception from an
				// earlier one skips the later ones and jumps to the catch blocks.
				determineJmsPort(jbossMBeanServer);
				if (jrmpPort > 0) {
					logger.log(Level.FINE, "Obtained JRMP port from MBeans: "
							+ jrmpPort);
				    if( isVerbose) {
	                    out("DEBUG - JRMP Port fetched from MBeans = " + jrmpPort);
	                }
				} else {
					logger
							.log(Level.FINE,
									"Could not obtain JRMP port from MBeans. Container may not be ready.");
				}

				if (ejb3Port > 0) {
					logger.log(Level.FINE, "Obtained EJB3 port from MBeans: "
							+ ejb3Port);
				    if( isVerbose) {
	                    out("DEBUG - EJB3 Port fetched from MBeans = " + ejb3Port);
				    }
				} else {
					logger
							.log(Level.FINE,
									"Could not obtain JRMP port from MBeans. Container may not be ready.");
				}

			}
		} catch (IllegalStateException ise) {
			logger
					.log(
							Level.FINE,
							"Exception while obtaining JBoss MBean Server. Trying out parsing server.xml",
							ise);
			jbossMbeanExcp = new JBossContainerException(
					"The JBoss container not initialized.", ise);
		} catch (Exception e) {
			logger
					.log(
							Level.FINE,
							"Exception while obtaining JBoss MBean Server. Will not be able to obtain JRMP Port",
							e);
			// An exception that is already a JBossContainerException is kept as it is, and
			// anything else is wrapped. Only this branch records the failure in
			// mbeanExceptionOnPreviousAttempt. The IllegalStateException branch above does not.
			jbossMbeanExcp = e instanceof  JBossContainerException ?
						e 
			            	:new JBossContainerException(
					"Fatal exception while tring to fetch JBoss MBeans. Will not be able to fetch JRMP port.",
					e);
			mbeanExceptionOnPreviousAttempt = (JBossContainerException) jbossMbeanExcp;
		}

		if(attemptFileBasedApproachAgain)
		{
		    // The flag is static and is cleared before the attempt. The server.xml approach
		    // therefore runs at most once while this class is loaded, whether it succeeds, fails
		    // or throws. Later calls rely only on the MBeans.
		    attemptFileBasedApproachAgain = false;
			try {
			    // If the MBeans don't exist or could not be parsed successfully try the config
			    // file approach
			    if(nonSecureAddresses.size() <= 0 && secureAddresses.size() <= 0
			            && ! exceptionWhileReadingServerXmlFile)
			    {
			        // Try to figure it out from the configuration files
			        logger
			                    .log(
			                            Level.FINE,
			                            "Trying to fetch information from the JBoss configuration files.");
			        try {
			            obtainNonSecureAddressFromServerConfig(nonSecureAddresses);
			            obtainSecureAddressesFromServerConfig(secureAddresses);
			            
	                    if( isVerbose) {
	                        String addr = null;
	                        if(nonSecureAddresses.size() > 0)
	                        {
	                            out("DEBUG NonSecure Addresses Obtained from server.xml File:");
	                            for(Iterator iterator = nonSecureAddresses.iterator(); iterator.hasNext();)
	                            {
	                                addr = (String) iterator.next();
	                                out("DEBUG ** " + addr);
	                            }
	                            out("DEBUG ");
	                        }
	                        
	                        if(secureAddresses.size() > 0)
	                        {
		                        out("DEBUG Secure Addresses Obtained from server.xml File:");
		                        for(Iterator iterator = secureAddresses.iterator(); iterator.hasNext();)
		                        {
		                            addr = (String) iterator.next();
		                            out("DEBUG ** " + addr);
		                        }
	                            out("DEBUG ");
	                        }
	                    
	                    }
			        } catch (JBossServerConfigException e) {
			            logger
			                    .log(
			                            Level.FINE,
			                            "Could not obtain information from JBoss configuration files.",
			                            e);
			            exceptionWhileReadingServerXmlFile = true;
			            jbossConfigExcp = new JBossContainerException(e);
			        }
			        
			    }
			} catch (Exception e) {
				if( isVerbose) {
	                out("DEBUG Couldn't obtain information from JBoss config files.");
				}
				logger
						.log(
								Level.FINE,
								"Couldn't obtain information from JBoss config files.",
								e);
				// Any failure other than JBossServerConfigException in the file-based approach
				// becomes ContainerNotReadyException right away. The address and port checks below
				// are skipped.
				throw new ContainerNotReadyException(e);
			}
		}
		
		

        // Both approaches have had their chance by this point. The config-file exception is
        // preferred as the cause because it is the later attempt. The MBean exception comes next,
        // and otherwise a generic message is used.
        if(nonSecureAddresses.size() <= 0 && secureAddresses.size() <= 0)
        {
            
            if(jbossConfigExcp != null)
                throw new ContainerNotReadyException(
                "Could not obtain the port trying both - MBean and server.xml based approaches.",
                                            jbossConfigExcp);
            else if(jbossMbeanExcp != null)
                throw new ContainerNotReadyException(
                                            "Could not obtain the port using MBeans.",
                                            jbossMbeanExcp);
            else 
                throw new ContainerNotReadyException(
                                "Could not obtain the port using MBeans. " +
                                "The Connectors may not have been initialized in the JBoss runtime.");
        }

        // -1 is the initial value and means the port was never determined. Throwing here keeps
        // postInitialize from running, because the constructor calls it only after initialize
        // returns.
        if(jrmpPort == -1)
        {
		    if( isVerbose) {
		        out("DEBUG - JRMP Port could not be obtained. Will throw ContainerNotReadyException.");
		    }
            throw new ContainerNotReadyException(
                    "Could not obtain JRMP port from the JBoss MBeans.",
                    jbossMbeanExcp);
            
        }
        if(ejb3Port == -1)
        {
		    if( isVerbose) {
		        out("DEBUG - EJB3 Port could not be obtained. Will throw ContainerNotReadyException.");
		    }
            throw new ContainerNotReadyException(
                    "Could not obtain JRMP port from the JBoss MBeans.",
                    jbossMbeanExcp);
            
        }
    	
	}

	/*
	 * @see com.raldevik.container.impl.BaseContainerInformation#postInitialize()
	 */
	protected void postInitialize() {
		// A primary address chosen in parseValidBaseAddress takes precedence. Only when none was
		// chosen does the first list entry become primary.
		if(primaryNonSecureBaseAddress == null && nonSecureAddresses.size() > 0)
			primaryNonSecureBaseAddress = (String) nonSecureAddresses.get(0);
		if(primarySecureBaseAddress == null && secureAddresses.size() > 0)
			primarySecureBaseAddress = (String) secureAddresses.get(0);
		baseAddressLocation = primaryNonSecureBaseAddress; 
		sslBaseAddressLocation = primarySecureBaseAddress;  
		// Non-secure addresses go in before secure ones.
		alternateAddresses.addAll(nonSecureAddresses);
		alternateAddresses.addAll(secureAddresses);
		
		logger
				.log(Level.FINE, "JBoss Base Address Location: "
						+ baseAddressLocation);
		logger.log(Level.FINE, "JBoss SSL Base Address Location: "
						+ sslBaseAddressLocation);
		
	}

	/**
	 * Use the MBeanServer to determine the JBoss addresses. The address of each
	 * HTTP/1.1 connector is added to the secure or non-secure address list.
	 * 
	 * @param mbeanServer
	 * @throws JBossContainerException
	 */
	private void determineAddressesFromMBeansAtRuntime(
			MBeanServer mbeanServer) throws JBossContainerException {
		try {
			ObjectName connectors = new ObjectName("jboss.web:type=Connector,*");
			Set connectorNames = mbeanServer.queryNames(connectors, null);

			// An empty result is an error, so initialize falls back to server.xml. A JMX failure
			// on a single connector is only logged, and the loop moves on to the next connector.
			if (connectorNames == null || connectorNames.size() <= 0) {
				throw new JBossContainerException(
						"No connectors with name 'jboss.web:type=Connector,*' found.");
			}
			
			String tempAddress = null;
			for (Iterator iterator = connectorNames.iterator(); iterator
					.hasNext();) {

				ObjectName currentName = (ObjectName) iterator.next();

				try {
					Integer connectorPort = (Integer) mbeanServer.getAttribute(
							currentName, "port");
					Boolean connectorSecure = (Boolean) mbeanServer
							.getAttribute(currentName, "secure");
					String connectorProtocol = (String) mbeanServer
							.getAttribute(currentName, "protocol");
					Object address = mbeanServer.getAttribute(currentName,
							"address");
					String hostName = address == null ? null : address.toString();

					// Only HTTP/1.1 connectors with a positive port contribute addresses. Others,
					// such as AJP, are ignored.
					if (connectorProtocol != null
							&& connectorProtocol.equals("HTTP/1.1")
							&& connectorPort != null
							&& connectorPort.intValue() > 0) {

						tempAddress = parseValidBaseAddress(hostName,
								connectorPort, connectorSecure);

						if (tempAddress != null) {
							if (connectorSecure) {
							    secureAddresses.add(tempAddress);
							} else {
								nonSecureAddresses.add(tempAddress);
							}
						}
					}
				} catch (AttributeNotFoundException e) {
					// Logging all the four exceptions as the same
					logger
							.log(
									Level.FINE,
									"Exception Obtaining information from "
											+ "the connector " + currentName, e);
				} catch (InstanceNotFoundException e) {
					logger
							.log(
									Level.FINE,
									"Exception Obtaining information from "
											+ "the connector " + currentName, e);
				} catch (MBeanException e) {
					logger
							.log(
									Level.FINE,
									"Exception Obtaining information from "
											+ "the connector " + currentName, e);
				} catch (ReflectionException e) {
					logger
							.log(
									Level.FINE,
									"Exception Obtaining information from "
											+ "the connector " + currentName, e);
				}
			}
		} catch (MalformedObjectNameException e) {
			throw new JBossContainerException(
					"Connectors can not be obtained. " +
					"The query string 'jboss.web:type=Connector,*' " +
					"was not understood by the server.", e);
		}
	}

	/**
	 * Function to ensure that the IP is of the right format/pattern and to
	 * point out when the host name is actually of the form hostName/ipAddress.
	 * 
	 * @param hostName
	 * @param port
	 * @param isSecure
	 * @return the base address, or null if the host name is null or empty
	 */
	protected String parseValidBaseAddress(String hostName, int port,
			boolean isSecure) {
		String tempAddress = null;
		boolean useAsPrimary = false;

		// Besides returning an address, this method writes the static primary address fields and
		// listenAddressIPs. postInitialize therefore only fills a primary that is still null. A
		// null or empty host yields null, and callers then skip that connector.
		if (hostName == null || hostName.length() == 0) {
			return null;
		} else if( hostName.equals( "0.0.0.0")) {
			// Listening on all addresses in this case
			return constructBaseAddressLocation(UriCanonicalizer
			        .hostToFQN( "localhost"), port, isSecure);
		}
		
		
		int slashIndex = hostName.indexOf('/');
		if (slashIndex > -1) {
            // A wildcard bind records every IP of the machine in listenAddressIPs. The primary
            // address is then overwritten with the localhost FQN, even if an earlier connector
            // already set it.
            if( hostName.endsWith( "/0.0.0.0")) {
                addAllIPAddrsForMachine( listenAddressIPs);
                if (isSecure) {
                    primarySecureBaseAddress = constructBaseAddressLocation(UriCanonicalizer
                            .hostToFQN( "localhost"), port, true);
                    tempAddress = primarySecureBaseAddress;
                }
                else {
                    primaryNonSecureBaseAddress = constructBaseAddressLocation(UriCanonicalizer
                            .hostToFQN( "localhost"), port, false);
                    tempAddress = primaryNonSecureBaseAddress;
                }
                return tempAddress;
            }

			// The '/' exists. The address is IP[0]/IP[1]
			// Use host[1] only for now
			String ipAddr = hostName.substring(slashIndex + 1);
			
			boolean isLocalHost = UriCanonicalizer.isLocalHost(ipAddr);
			if( isLocalHost)
			    ipAddr = UriCanonicalizer.hostToIp(ipAddr);

            if (!listenAddressIPs.contains(ipAddr)) {
                listenAddressIPs.add(ipAddr);
            }

			if (isSecure) {
				// Only the first non-local address becomes primary. A localhost connector never
				// takes the primary slot in this branch.
				useAsPrimary = (!isLocalHost && (primarySecureBaseAddress == null));
				tempAddress = constructBaseAddressLocation(UriCanonicalizer
						.hostToFQN(ipAddr), port, true);
				if(useAsPrimary)
					primarySecureBaseAddress = tempAddress;
				return tempAddress;
			} else {
				useAsPrimary = (!isLocalHost && (primaryNonSecureBaseAddress == null));
				tempAddress = constructBaseAddressLocation(UriCanonicalizer
						.hostToFQN(ipAddr), port, false);
				if(useAsPrimary)
					primaryNonSecureBaseAddress = tempAddress;
				return tempAddress;
			}
		} else
		// No slash in the host name
		{
			boolean isHostIp = UriCanonicalizer.isHostIpPattern(hostName);
			boolean isLocalHost = UriCanonicalizer.isLocalHost(hostName);
			String ipAddr = UriCanonicalizer.hostToIp(hostName);
			if (!listenAddressIPs.contains(ipAddr)) {
				listenAddressIPs.add(ipAddr);
			}

			if (isSecure) {
				if (isHostIp || isLocalHost) {
					useAsPrimary = (!isLocalHost && (primarySecureBaseAddress == null));
					tempAddress = constructBaseAddressLocation(UriCanonicalizer
							.hostToFQN(hostName), port, true);
					if(useAsPrimary)
						primarySecureBaseAddress = tempAddress;
					return tempAddress;
				}
			} else {
				if (isHostIp || isLocalHost) {
					useAsPrimary = (!isLocalHost && (primaryNonSecureBaseAddress == null));
					tempAddress = constructBaseAddressLocation(UriCanonicalizer
							.hostToFQN(hostName), port, false);
					if(useAsPrimary)
						primaryNonSecureBaseAddress = tempAddress;
					return tempAddress;
				}
			}

			// May be it is a hostname
			// Worst case, host name passed in would be used
			tempAddress = constructBaseAddressLocation(hostName, port,
					isSecure);
			if (isSecure) {
				if (primarySecureBaseAddress == null) {
					primarySecureBaseAddress = tempAddress;
					logger.log(Level.FINE,
							"The SSl base address location is set to: "
									+ primarySecureBaseAddress);
				}
			} else {
				if (primaryNonSecureBaseAddress == null) {
					primaryNonSecureBaseAddress = tempAddress;
					logger.log(Level.FINE,
							"The base address location is set to: "
									+ primaryNonSecureBaseAddress);
				}
			}

		}
		return tempAddress;
	}

	/**
	 * Uses the JBoss MBean server to determine the JRMP Port and stores it in jrmpPort.
	 */
	protected void determineJRMPPort(MBeanServer mbeanServer)
			throws JBossContainerException {

		ObjectName oName = null;
		try {

			oName = new ObjectName("jboss:service=invoker,type=jrmp");
			Object portObject = mbeanServer.getAttribute(oName,
					"RMIObjectPort");
			// The attribute is converted through toString, so either an Integer or a String value
			// parses.
			jrmpPort = Integer.parseInt(portObject.toString());
		} catch (MalformedObjectNameException e) {
			throw new JBossContainerException(e);
		} catch (AttributeNotFoundException e) {
			throw new JBossContainerException(e);
		} catch (InstanceNotFoundException e) {
			throw new JBossContainerException(e);
		} catch (MBeanException e) {
			throw new JBossContainerException(e);
		} catch (ReflectionException e) {
			throw new JBossContainerException(e);
		}
	}

	/**
	 * Uses the JBoss MBean server to determine the EJB3 Port and stores it in ejb3Port.
	 */
	protected void determineEJB3Port(MBeanServer mbeanServer)
			throws JBossContainerException {

		ObjectName oName = null;
		try {

			oName = new ObjectName("jboss.remoting:type=Connector,name=DefaultEjb3Connector,handler=ejb3");
			Object locatorObj = mbeanServer.getAttribute(oName, "Locator");
			// The Locator attribute is cast to InvokerLocator. Any other type throws
			// ClassCastException, which initialize wraps.
			ejb3Port = ((InvokerLocator)locatorObj).getPort();
		} catch (MalformedObjectNameException e) {
			throw new JBossContainerException(e);
		} catch (AttributeNotFoundException e) {
			throw new JBossContainerException(e);
		} catch (InstanceNotFoundException e) {
			throw new JBossContainerException(e);
		} catch (MBeanException e) {
			throw new JBossContainerException(e);
		} catch (ReflectionException e) {
			throw new JBossContainerException(e);
		}
	}

	protected void determineJmsPort(MBeanServer mbeanServer)
			throws JBossContainerException {

		ObjectName oName = null;
		try {

			oName = new ObjectName("org.hornetq:type=Acceptor,*");
			
			Set jmsAcceptors = mbeanServer.queryNames(oName, null);


			// No HornetQ acceptors counts as a failure. In initialize this records an MBean
			// exception, but addresses and ports found earlier in the same pass are kept.
			if (jmsAcceptors == null || jmsAcceptors.size() <= 0) {
				throw new JBossContainerException(
						"No acceptors with name 'org.hornetq:type=Acceptor,*' found.");
			}
			
			String tempAddress = null;
			for (Iterator iterator = jmsAcceptors.iterator(); iterator
					.hasNext();) {

				ObjectName currentName = (ObjectName) iterator.next();
				String conname = (String)mbeanServer.getAttribute(currentName, "Name");
                
				//Skipping for in-vm type
				if(!conname.startsWith("in-vm")){
					Map para = (Map)mbeanServer.getAttribute(currentName, "Parameters");
					// The "port" parameter is read as a String and parsed. A NumberFormatException
					// is not caught here, so it reaches the generic catch in initialize.
					int acceptorPort = Integer.parseInt((String)para.get("port"));
					String hostName = (String)para.get("host");
					if(hostName != null && acceptorPort > 0)		
								tempAddress = parseValidBaseAddress(hostName,
										acceptorPort, false);
        			if (tempAddress != null) {
						nonSecureAddresses.add(tempAddress);
						// When several acceptors are accepted, jmsPort ends up holding the last
						// one's port.
						jmsPort = acceptorPort;
					}
				}
			}
		} catch (MalformedObjectNameException e) {
			throw new JBossContainerException(e);
		} catch (AttributeNotFoundException e) {
			throw new JBossContainerException(e);
		} catch (InstanceNotFoundException e) {
			throw new JBossContainerException(e);
		} catch (MBeanException e) {
			throw new JBossContainerException(e);
		} catch (ReflectionException e) {
			throw new JBossContainerException(e);
		}
	}

	/**
	 * Uses the JBossWebCatalinaConfigParser to parse the JBoss server.xml file
	 * and adds the base address of each non-secure HTTP/1.1 connector to the
	 * given list.
	 * 
	 * @param nonSecAddresses the list that receives the non-secure addresses
	 */
    private void obtainNonSecureAddressFromServerConfig(List nonSecAddresses) throws JBossServerConfigException {
        obtainJBossConfigParser();
        // A string to hold the base address as and when it is formed.
        String tempAddress = null;
        ArrayList connectorList = new ArrayList();

        try {
            serverXmlParser.getHttp11NonSecureConnectors(connectorList);
            for (Iterator iterator = connectorList.iterator(); iterator.hasNext();) 
            {
                Connector con = (Connector) iterator.next();
                
                tempAddress = fixJBossBindAddress(con.getAddress());
                tempAddress = parseValidBaseAddress(tempAddress, con.getPort(), false);
                if(tempAddress != null)
                    nonSecAddresses.add(tempAddress);
            }
        } catch (InvalidDescriptorException e) {
            throw new JBossServerConfigException(e);
        }

    }
    
    // In case the address is specified as ${jboss.bind.address},
    // get the address from the jboss.bind.address system property.
    protected String fixJBossBindAddress(String address)
    {
        // A null or empty value is returned as it is. parseValidBaseAddress then returns null, and
        // the connector is skipped.
        if(address == null || address.length() == 0)
            return address;
        
        if(!address.startsWith("$"))
            return address;
        
        // Only the exact placeholder "${jboss.bind.address}" is substituted. Any other "${...}"
        // value is returned unchanged after a FINEST log.
        if( "${jboss.bind.address}".equals( address)) { // Is it ${jboss.bind.address}
            String jbossBindAddress = getJBossBindAddress();

            if(jbossBindAddress != null && jbossBindAddress.length() > 0)
            {
                if(isVerbose)
                    out( "");
                return "/" + jbossBindAddress;
            }
        }

        // If nothing works, just return the address as read from server.xml.
        // Just warn the user in a log message about the fact that the host name would be invalid.
        logger.log( Level.FINEST,
              new StringBuilder()
                  .append( "The address read from server.xml for a connector is : '")
                  .append( address)
                  .append( "'.")
                  .append( " Please check the 'server.xml' file.").toString());
        return address;
    }

    private void obtainSecureAddressesFromServerConfig(List secAddresses) throws JBossServerConfigException {
        obtainJBossConfigParser();
        // A string to hold the base address as and when it is formed.
        String tempAddress = null;
        ArrayList connectorList = new ArrayList();

        try {
            serverXmlParser.getHttp11SecureConnectors(connectorList);
            for (Iterator iterator = connectorList.iterator(); iterator.hasNext();) 
            {
            	Connector con = (Connector) iterator.next();
                
                tempAddress = fixJBossBindAddress(con.getAddress());
                tempAddress = parseValidBaseAddress(tempAddress, con.getPort(), true);
                if(tempAddress != null)
                    secAddresses.add(tempAddress);
            }
        } catch (InvalidDescriptorException e) {
            throw new JBossServerConfigException(e);
        }
        
    }
    
    private void obtainJBossConfigParser() throws JBossServerConfigException
    {
        // The parser is built once and then kept in a static field. Every later call to either
        // server-config method reuses it.
        if(serverXmlParser == null)
        {
            URL deployLocURL = getDeployLocation();
            if( deployLocURL == null)
                throw new JBossServerConfigException( "The JBoss 'deploy' folder could not be located.");
            
            JBossDeploymentHelper jbossDHelper = new JBossDeploymentHelper( deployLocURL);
            
            // A null result means no jbossweb*.sar was found under the deploy folder, so there is
            // no server.xml to parse.
            File serverXmlFile = jbossDHelper.verifyJBossWebSAR();
            if( serverXmlFile == null)
                throw new JBossServerConfigException( "The 'jbossweb*.sar' could not be located.");

            serverXmlParser = new JBossWebCatalinaConfigParser( serverXmlFile);
        }
        
    }
	
    public static String getJBossBindAddress()
    {
        return System.getProperty("jboss.bind.address");
    }

    public static URL getJBossHomeLocation() {
        // Only a successfully built URL is cached. A missing or malformed value leaves the field
        // null, so the next call tries again.
        if (jbossHomeLocation == null) {
            String jbossHomeURLStr = null;
            
            // Attempt to use ServerConfig class to get the home url.
            // ServerConfig class would be present when JBoss is running as an AS.
            // Otherwise, we get system property.
            // The order used is:
            // 1) Attempt to use ServerConfig
            // 2) failing above use propety

            // Get the Class which will be used to get an instantiated ServerConfig class.
            try {
                // Reflection avoids a compile-time dependency on the JBoss server classes. Any
                // failure, including ClassNotFoundException outside the application server, falls
                // through to the system property.
                Class locatorClz = Class.forName("org.jboss.system.server.ServerConfigLocator");

                // Get the ServerConfig class which will be used to get
                // the HomeURL attribute
                Class configClz = Class.forName("org.jboss.system.server.ServerConfig");
                
                // The static method to use to get a proper instance of ServerConfig
                Method locatorMethod = locatorClz.getMethod("locate", null);
                
                // The instance method to use for getting the HomeURL property
                Method getHomeMethod = configClz.getMethod("getHomeURL", null);

                // Get the ServerConfig object.
                Object configObject = locatorMethod.invoke(null, null);
                
                // Get the home URL as an object
                Object homeURL = getHomeMethod.invoke(configObject, null);

                jbossHomeURLStr = ((URL)homeURL).toString();
            } catch(Exception e) {
                // Exception comes in if ServerConfig class is not present.
                // Attempt to get it from the system property
                jbossHomeURLStr = null;
                logger
                        .log(
                                Level.FINE,
                                "ServerConfig could not be loaded: "
                                        + e.getLocalizedMessage());
            }

            // If the property could not be loaded using the ServerConfig class,
            // use system property.
            if (jbossHomeURLStr == null) {
                jbossHomeURLStr = System.getProperty("jboss.home.url");
            }

            // Check to see if the string obtained is a proper URL.
            if (jbossHomeURLStr != null) {
                try {
                    jbossHomeLocation = new URL(jbossHomeURLStr);
                } catch (Exception e) {
                    // Exceptions come in if the string is not a valid URL.
                    jbossHomeLocation = null;
                    logger
                            .log(
                                    Level.FINE,
                                    "Server Home URL could not be found. Reason: "
                                            + e.getLocalizedMessage());
                }
            } else {
                logger.log(Level.FINE, "Server Home URL could not be found.");
            }
        }
        return jbossHomeLocation;
    }
    
    // This method uses the ServerConfig to get the ServerHomeDeploy location.
    // This method is used across this class as also the JBossDeploymentHelper.
    public static URL getDeployLocation()
    {
        // The result is cached once it is built. A malformed URL sets a flag that stops further
        // attempts. When neither ServerConfig nor the property supplies a value, nothing is
        // flagged, so the next call tries again.
        if(serverDeployLocation == null && !exceptionWhileFetchingDeployLocation)
        {
            // Attempt to use ServerConfig class to get the deploy url.
            // ServerConfig class would be present when JBoss is running as an AS.
            // Otherwise, we get system property.
            // The order used is:
            // 1) Attempt to use ServerConfig
            // 2) failing above use propety
            
            String homeURLStr = null;

            // Get the Class which will be used to get an instantiated ServerConfig class.
            try {
                Class locatorClz = Class.forName("org.jboss.system.server.ServerConfigLocator");

                // Get the ServerConfig class which will be used to get
                // the ServerHomeURL attribute
                Class configClz = Class.forName("org.jboss.system.server.ServerConfig");
                
                // The static method to use to get a proper instance of ServerConfig
                Method locatorMethod = locatorClz.getMethod("locate", null);
                
                // The instance method to use for getting the ServerHomeURL property
                Method getHomeMethod = configClz.getMethod("getServerHomeURL", null);

                // Get the ServerConfig object.
                Object configObject = locatorMethod.invoke(null, null);
                
                // Get the home URL as an object
                Object homeURL = getHomeMethod.invoke(configObject, null);

                homeURLStr = ((URL)homeURL).toString();
            } catch(Exception e) {
                // Exception comes in if ServerConfig class is not present.
                // Attempt to get it from the system property
                homeURLStr = null;
                logger
                        .log(
                                Level.FINE,
                                "ServerConfig could not be loaded: "
                                        + e.getLocalizedMessage());
            }

            // If the property could not be loaded using the ServerConfig class,
            // use system property.
            if (homeURLStr == null) {
                homeURLStr = System.getProperty("jboss.server.home.url");
            }

            // Check to see if the string obtained is a proper URL.
            if (homeURLStr != null) {
                try {
                    // The "deploy/" folder is appended to the server home. For example,
                    // "file:/opt/jboss/server/default" becomes
                    // "file:/opt/jboss/server/default/deploy/".
                    if(homeURLStr.endsWith(File.separator))
                        serverDeployLocation = new URL(homeURLStr + "deploy/");
                    else
                        serverDeployLocation = new URL(homeURLStr + "/deploy/");
                    
                } catch (Exception e) {
                    // Exceptions come in if the string is not a valid URL.
                    serverDeployLocation = null;
                    exceptionWhileFetchingDeployLocation = true;
                    logger
                            .log(
                                    Level.FINE,
                                    "Server Home URL could not be found. Reason: "
                                            + e.getLocalizedMessage());
                }
            } else {
                logger.log(Level.FINE, "Server Home URL could not be found.");
            }
        }
        return serverDeployLocation;
    }

	/**
	 * This returns -1 until determineJmsPort has accepted an acceptor.
	 */
	public static int getJmsPort() {
		return jmsPort;
	}

	public int getEjb2Port() {
		return jrmpPort;
	}

	public int getEjb3Port() {
		return ejb3Port;
	}

	public String getVendor() {
		return "RedHat";
	}
}
