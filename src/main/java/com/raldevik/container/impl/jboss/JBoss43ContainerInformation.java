/*
 * Supplies JBoss EAP 4.3 specifics to JBossContainerInformation by overriding its protected hooks.
 * preInitialize fills the shared name, version and server-info fields. The two determine methods
 * look up JBoss Remoting connector MBeans through the given MBeanServer and store their ports in
 * the inherited ejb3Port and jrmpPort fields. getAdministratorUI builds the admin address from
 * whichever inherited base address applies.
 */
package com.raldevik.container.impl.jboss;

import com.raldevik.container.ContainerNotReadyException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.remoting.InvokerLocator;

public class JBoss43ContainerInformation extends JBossContainerInformation {

    static final String JBOSSAS_NAME = "JBossEAP";
    static final String JBOSSAS_BASE_VERSION = "4.3 GA";
    public JBoss43ContainerInformation() throws ContainerNotReadyException, JBossContainerException {
    	super();
    }
    
    /**
     * Java runs the base no-arg constructor implicitly before this line, then the given
     * server-info string is parsed.
     */
    public JBoss43ContainerInformation(String serverInfo) throws ContainerNotReadyException, JBossContainerException {
        parserServerInfoString(serverInfo);
    }
    
    protected void determineEJB3Port(MBeanServer mbeanServer) throws JBossContainerException {
        ObjectName oName = null;
        Object locatorObj = null;

        try {
           // EJB 3 port
            oName = new ObjectName("jboss.remoting:handler=ejb3,name=DefaultEjb3Connector,type=Connector");
            // The Locator attribute is cast to InvokerLocator and its port kept; checked JMX
            // failures are wrapped in JBossContainerException, but a null or differently typed
            // attribute escapes as a runtime exception.
            locatorObj = mbeanServer.getAttribute(oName, "Locator");
            ejb3Port = ((InvokerLocator)locatorObj).getPort();
        }catch (MalformedObjectNameException e) {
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

    protected void determineJRMPPort(MBeanServer mbeanServer) throws JBossContainerException {
        ObjectName oName = null;
        Object locatorObj = null;

        try {
            //JRMP connector port
            oName = new ObjectName("jboss.remoting:service=Connector,transport=socket");
            // Same lookup as the EJB3 port but on the socket-transport connector, with failures
            // wrapped the same way.
            locatorObj = mbeanServer.getAttribute(oName, "Locator");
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
        // For this class the result is "JBossEAP 4.3 GA".
        m_serverInfo = m_name + " " + m_version;
    }

    /**
     * 得到此服务对管理员可用的网址
     * @return 管理界面的网址
     */
    public String getAdministratorUI() {
        String baseAddr = null;
        // When only SSL is enabled the SSL base address is used, otherwise the plain one; the
        // suffix is appended with no separator added.
        if(isOnlySSLEnabled()) {
            baseAddr = getSslBaseAddressLocation();
        } else {
            baseAddr = getBaseAddressLocation();
        }
        return baseAddr + "jbossws/services";
    }
}
