/*
 * Tests JBoss6ContainerInformation against an in-process MBean server created with the default
 * domain jboss. The server holds MapMBean objects under the object names the class reads. The
 * tests check the name, version, base address, admin console address and both EJB ports. They also
 * check that without the EJB3 connector the EJB3 port is the naming service port. Each test
 * releases its server in finally and resets the static ejb3Port, so nothing carries into later
 * tests.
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
import org.junit.jupiter.api.Test;

/**
 * JBoss 6 container facts from the "jboss" MBean server, the EJB3 port
 * through ProxyRemotingUtils.
 */
class JBoss6ContainerInformationTest {

    /**
     * A map with a single Locator attribute, the form in which these tests give remoting connector
     * addresses.
     */
    private static Map locator(String uri) throws Exception {
        Map map = new HashMap();
        map.put("Locator", new InvokerLocator(uri));
        return map;
    }

    /** A "jboss" MBean server with an HTTP connector on 8080 and the remoting connector on 4446. */
    private static MBeanServer jbossWithWebAndRemotingConnectors() throws Exception {
        MBeanServer jboss = MBeanServerFactory.createMBeanServer("jboss");
        Map connector = new HashMap();
        connector.put("port", 8080);
        connector.put("secure", Boolean.FALSE);
        connector.put("protocol", "HTTP/1.1");
        connector.put("address", InetAddress.getByName("127.0.0.1"));
        jboss.registerMBean(new MapMBean(connector), new ObjectName("jboss.web:type=Connector,port=8080"));
        jboss.registerMBean(new MapMBean(locator("socket://127.0.0.1:4446/")),
                new ObjectName("jboss.remoting:service=Connector,transport=socket"));
        return jboss;
    }

    @Test
    void factsFromTheJBossMBeans() throws Exception {
        MBeanServer jboss = jbossWithWebAndRemotingConnectors();
        jboss.registerMBean(new MapMBean(locator("socket://127.0.0.1:3873/")),
                new ObjectName("jboss.remoting:type=Connector,name=DefaultEjb3Connector,handler=ejb3"));
        // the EJB3 port is cached for the JVM; an earlier JBoss host in this JVM may have set it
        JBossContainerInformation.ejb3Port = -1;
        try {
            JBoss6ContainerInformation info = new JBoss6ContainerInformation();

            assertEquals("JBoss", info.getName());
            assertEquals("6", info.getVersion());
            String base = "http://" + UriCanonicalizer.hostToFQN("127.0.0.1") + ":8080/";
            assertEquals(base, info.getBaseAddressLocation());
            assertEquals(base + "admin-console", info.getAdministratorUI());
            // The EJB2 port is the socket remoting connector's port.
            assertEquals(4446, info.getEjb2Port());
            // The EJB3 port comes from the DefaultEjb3Connector locator.
            assertEquals(3873, info.getEjb3Port());
        } finally {
            MBeanServerFactory.releaseMBeanServer(jboss);
        }
    }

    @Test
    void withoutTheEjb3ConnectorTheEjb3PortIsTheNamingPort() throws Exception {
        MBeanServer jboss = jbossWithWebAndRemotingConnectors();
        Map naming = new HashMap();
        naming.put("Port", 1099);
        naming.put("RmiPort", 1098);
        // Only a naming service MBean is added, with Port 1099 and RmiPort 1098; the expected EJB3
        // port is the Port value.
        jboss.registerMBean(new MapMBean(naming), new ObjectName("jboss:service=Naming"));
        JBossContainerInformation.ejb3Port = -1;
        try {
            assertEquals(1099, new JBoss6ContainerInformation().getEjb3Port());
        } finally {
            MBeanServerFactory.releaseMBeanServer(jboss);
            // Reset again, so the fallback value 1099 is not reported by later tests.
            JBossContainerInformation.ejb3Port = -1;
        }
    }
}
