/*
 * Supplies JBoss 6 specifics to JBossContainerInformation through its protected hooks.
 * preInitialize sets the shared name, version and server-info fields. The determine methods store
 * ports into the inherited ejb3Port and jrmpPort fields. getAdministratorUI appends the console
 * path to the inherited base address. The EJB3 port comes from the client binding URL of the EJB3
 * remoting connector, with a JMX read of the naming service as fallback.
 */
package com.raldevik.container.impl.jboss;

import com.raldevik.container.ContainerNotReadyException;

import java.net.URI;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.ejb3.proxy.impl.remoting.ProxyRemotingUtils;
import org.jboss.remoting.InvokerLocator;

public class JBoss6ContainerInformation extends JBossContainerInformation {

    static final String JBOSSAS_NAME = "JBoss";
    static final String JBOSSAS_BASE_VERSION = "6";

    public JBoss6ContainerInformation() throws ContainerNotReadyException, JBossContainerException {
    	super();
    }

    /**
     * Java runs the base no-arg constructor implicitly before this line, then the given
     * server-info string is parsed.
     */
    public JBoss6ContainerInformation(String serverInfo) throws ContainerNotReadyException, JBossContainerException {
        parserServerInfoString(serverInfo);
    }

    //try resolve the binding jndi at "org.jboss.ejb3.RemotingConnector" first
    //for backward compatible, if we can not get the binding jndi, then try
    //to read the NamingPort.
    protected void determineEJB3Port(MBeanServer mbeanServer) throws JBossContainerException{
        ObjectName oName = null;

        try {
        	String ejbConnectorName = "org.jboss.ejb3.RemotingConnector";
        	// Any exception in this block, such as a missing or unparsable binding URL, switches
        	// to the fallback and is itself discarded. URI.getPort returns -1 when the URL has no
        	// port, and that -1 is stored without falling back.
        	String connectorUrl = ProxyRemotingUtils.getClientBinding(ejbConnectorName);
        	URI uri = new URI(connectorUrl);
        	ejb3Port = uri.getPort();
        } catch (Exception e) {
             // try old spec
             try {
        		// Only an exception from the fallback is reported, wrapped in
        		// JBossContainerException; Port is cast to Integer and unboxed, so a null or
        		// non-Integer value also lands in that catch.
        		oName = new ObjectName("jboss:service=Naming");
        		Object port = mbeanServer.getAttribute(oName, "Port");
        		mbeanServer.getAttribute(oName, "RmiPort");
        		ejb3Port = (Integer)port;
        	} catch(Exception ee) {
        		throw new JBossContainerException(ee);
        	}
        }
       
    }

    protected void determineJRMPPort(MBeanServer mbeanServer) throws JBossContainerException {
        ObjectName oName = null;
        Object locatorObj = null;

        try {
            //JRMP connector port
            oName = new ObjectName("jboss.remoting:service=Connector,transport=socket");
            locatorObj = mbeanServer.getAttribute(oName, "Locator");
            // Same Locator lookup as the 4.3 class; checked JMX failures are wrapped, while a null
            // or differently typed attribute escapes as a runtime exception.
            jrmpPort = ((InvokerLocator)locatorObj).getPort();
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

    protected void preInitialize() {
        m_name = JBOSSAS_NAME;
        m_version = JBOSSAS_BASE_VERSION;
        // For this class the result is "JBoss 6".
        m_serverInfo = m_name + " " + m_version;
    }

    /**
     * 得到此服务对管理员可用的网址
     * @return 管理界面的网址
     */
    public String getAdministratorUI() {
        String baseAddr = null;
        if(isOnlySSLEnabled()) {
            baseAddr = getSslBaseAddressLocation();
        } else {
            baseAddr = getBaseAddressLocation();
        }
        // The admin-console path is appended directly to the SSL or plain base address, with no
        // separator added.
        return baseAddr + "admin-console";
    }
}
