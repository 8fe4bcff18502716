/*
 * Tests JBossContainerInformation against an in-process MBean server with default domain jboss,
 * built before each test. The server has a JRMP invoker with RMIObjectPort 4444 and an EJB3
 * connector at socket port 3873, plus the web connectors each test adds. The class keeps what it
 * learns in static fields, so forgetFacts clears them before and after every test. Without that,
 * one test's ports or addresses would be reported by the next.
 */
package com.raldevik.container.impl.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldevik.container.impl.MapMBean;
import com.raldevik.util.UriCanonicalizer;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.jboss.remoting.InvokerLocator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JBoss container facts from the "jboss" MBean server: the JRMP invoker and the EJB3 remoting
 * connector for the ports, the jboss.web connectors for the addresses.
 */
class JBossContainerInformationTest {

    /**
     * The current test's server, released after it.
     */
    private MBeanServer jboss;

    /**
     * Attributes of a web connector MBean: port, a false secure flag, protocol and the bound
     * address, which may be null.
     */
    private static Map connector(int port, String protocol, InetAddress address) {
        Map map = new HashMap();
        map.put("port", port);
        map.put("secure", Boolean.FALSE);
        map.put("protocol", protocol);
        map.put("address", address);
        return map;
    }

    // the facts are kept for the JVM; start and leave with none
    private static void forgetFacts() {
        JBossContainerInformation.jrmpPort = -1;
        JBossContainerInformation.ejb3Port = -1;
        JBossContainerInformation.nonSecureAddresses.clear();
        JBossContainerInformation.secureAddresses.clear();
        JBossContainerInformation.primaryNonSecureBaseAddress = null;
        JBossContainerInformation.primarySecureBaseAddress = null;
    }

    @BeforeEach
    void jbossHost() throws Exception {
        forgetFacts();
        jboss = MBeanServerFactory.createMBeanServer("jboss");
        Map jrmp = new HashMap();
        jrmp.put("RMIObjectPort", 4444);
        // The RMIObjectPort here is the value getEjb2Port must return.
        jboss.registerMBean(new MapMBean(jrmp), new ObjectName("jboss:service=invoker,type=jrmp"));
        Map ejb3 = new HashMap();
        ejb3.put("Locator", new InvokerLocator("socket://127.0.0.1:3873/"));
        jboss.registerMBean(new MapMBean(ejb3),
                new ObjectName("jboss.remoting:type=Connector,name=DefaultEjb3Connector,handler=ejb3"));
    }

    @AfterEach
    void releaseHost() {
        // Releasing removes the server from MBeanServerFactory's list, so each test's server is
        // the only one registered.
        MBeanServerFactory.releaseMBeanServer(jboss);
        forgetFacts();
    }

    @Test
    void portsFromTheJrmpInvokerAndTheEjb3Connector() throws Exception {
        jboss.registerMBean(new MapMBean(connector(8080, "HTTP/1.1", InetAddress.getByName("127.0.0.1"))),
                new ObjectName("jboss.web:type=Connector,port=8080"));

        JBossContainerInformation info = new JBossContainerInformation();

        // 4444 comes from the JRMP invoker and 3873 from the EJB3 connector locator.
        assertEquals(4444, info.getEjb2Port());
        assertEquals(3873, info.getEjb3Port());
    }

    @Test
    void aConnectorBoundToNoAddressDoesNotHideTheOthers() throws Exception {
        // An AJP connector with a null address sits beside the HTTP connector; the base address
        // must still come from the HTTP connector on 8080.
        jboss.registerMBean(new MapMBean(connector(8009, "AJP/1.3", null)),
                new ObjectName("jboss.web:type=Connector,port=8009"));
        jboss.registerMBean(new MapMBean(connector(8080, "HTTP/1.1", InetAddress.getByName("127.0.0.1"))),
                new ObjectName("jboss.web:type=Connector,port=8080"));

        JBossContainerInformation info = new JBossContainerInformation();

        assertEquals("http://" + UriCanonicalizer.hostToFQN("127.0.0.1") + ":8080/", info.getBaseAddressLocation());
    }
}
