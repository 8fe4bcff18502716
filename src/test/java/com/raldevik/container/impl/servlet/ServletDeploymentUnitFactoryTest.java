/*
 * Drives createPlatformDefaultDeploymentUnit with servlet contexts whose server info names Tomcat,
 * JBoss, WebSphere or WebLogic, after seeding what each container reads: MBeans in a factory-held,
 * platform or private MBean server, configuration files under a temporary directory, system
 * properties and a JNDI binding. Each test asserts the types of the unit and its container
 * information and the names, versions and addresses read back. The servlet factory keeps one
 * static instance, so each creating test destroys it in a finally block and undoes its MBean,
 * property and binding setup there too. Other tests check that a missing context is ignored, a
 * failed creation can be retried, and the factory class still loads when the modules cannot link.
 */
package com.raldevik.container.impl.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.PlatformDeploymentUnitFactory;
import com.raldevik.container.impl.MapInitialContextFactory;
import com.raldevik.container.impl.MapMBean;
import com.raldevik.container.impl.jboss.JBoss43ContainerInformation;
import com.raldevik.container.impl.servlet.jboss.JBoss43DeploymentUnit;
import com.raldevik.container.impl.servlet.jboss.JBoss43Module;
import com.raldevik.container.impl.servlet.tomcat.TomcatDeploymentUnit;
import com.raldevik.container.impl.servlet.tomcat.TomcatModule;
import com.raldevik.container.impl.servlet.tomcat5.Tomcat5DeploymentUnit;
import com.raldevik.container.impl.servlet.tomcat5.Tomcat5Module;
import com.raldevik.container.impl.servlet.weblogic9.Weblogic9DeploymentUnit;
import com.raldevik.container.impl.servlet.weblogic9.Weblogic9Module;
import com.raldevik.container.impl.servlet.websphere.WebsphereModule;
import com.raldevik.container.impl.servlet.websphere.WebsphereV6DeploymentUnit;
import com.raldevik.container.impl.tomcat5.Tomcat5ContainerInformation;
import com.raldevik.container.impl.weblogic9.Weblogic9ContainerInformation;
import com.raldevik.container.impl.websphere.Websphere6ContainerInformation;
import com.raldevik.util.UriCanonicalizer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.core.ApplicationContextFacade;
import org.jboss.remoting.InvokerLocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.ws.webcontainer.facade.ServletContextFacade;

/**
 * The container modules give each host's servlet context its own deployment
 * unit, whose container information is read from that host's stand-in.
 */
class ServletDeploymentUnitFactoryTest {

    /**
     * Holds each test's storage directory and, for WebSphere, its configuration tree.
     */
    @TempDir
    Path dir;

    /**
     * Every creation goes through the platform-wide entry point, so the tests cover its choice of
     * module as well as the unit that module builds.
     */
    private DeploymentUnit start(ServletContext ctx) throws Exception {
        return PlatformDeploymentUnitFactory.createPlatformDefaultDeploymentUnit(ctx);
    }

    /**
     * Takes keys and values alternately: attributes("port", 8080, "secure", false) gives
     * {port=8080, secure=false}. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key, and a repeated key keeps its later value.
     */
    private static Map attributes(Object... keysAndValues) {
        Map map = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    void tomcat4() throws Exception {
        // The facade takes the server info and the storage directory; "Apache Tomcat/4.1.40" comes
        // back split at the slash into name and version.
        DeploymentUnit du = start(new ApplicationContextFacade("Apache Tomcat/4.1.40", dir.toString()));
        try {
            assertTrue(du instanceof TomcatDeploymentUnit);
            assertEquals("Apache Tomcat", du.getInformation().getName());
            assertEquals("4.1.40", du.getInformation().getVersion());
        } finally {
            // The servlet factory keeps its unit statically, so it is cleared here whether or not
            // the assertions pass.
            ServletDeploymentUnitFactory.destroyInstance();
        }
    }

    @Test
    void retryAfterAFailedCreationKeepsTheContainersFactory() throws Exception {
        Path storage = dir.resolve("storage");
        // The storage directory does not exist yet, which makes the first creation fail with
        // ServletException.
        ServletContext ctx = new ApplicationContextFacade("Apache Tomcat/4.1.40", storage.toString());
        try {
            assertThrows(ServletException.class, () -> start(ctx));
            Files.createDirectories(storage);
            // The same context now succeeds and still yields the Tomcat unit, so the failed
            // attempt left nothing that blocks or misroutes a retry.
            assertTrue(start(ctx) instanceof TomcatDeploymentUnit);
        } finally {
            ServletDeploymentUnitFactory.destroyInstance();
        }
    }

    @Test
    void modulesPassOverAMissingContext() {
        // checkContext(null) must return quietly on each module and must not create a unit.
        ServletContainerModule[] modules = { new Tomcat5Module(), new TomcatModule(), new WebsphereModule(),
                new Weblogic9Module(), new JBoss43Module() };
        for (int i = 0; i < modules.length; i++) {
            modules[i].checkContext(null);
        }
        assertNull(ServletDeploymentUnitFactory.getDUInstance());
    }

    @Test
    void factoryLoadsWhenAModuleCannotLink() throws Exception {
        final String pkg = "com.raldevik.container.impl.servlet.";
        final ClassLoader parent = getClass().getClassLoader();
        // loads this package anew, without the interface that the container modules implement
        ClassLoader loader = new ClassLoader(parent) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Everything outside the package, JDK and JUnit included, comes from the parent as
                // usual; nested classes such as Factory$1 share the prefix and are defined here
                // too.
                if (!name.startsWith(pkg)) {
                    return super.loadClass(name, resolve);
                }
                // Locking per class name and checking findLoadedClass first keep a class from
                // being defined twice, which defineClass would reject with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class c = findLoadedClass(name);
                    if (c != null) {
                        return c;
                    }
                    if (name.equals(pkg + "ServletContainerModule")) {
                        throw new ClassNotFoundException(name);
                    }
                    // Turns the class name into a resource path, e.g.
                    // com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory into
                    // com/raldevik/container/impl/servlet/ServletDeploymentUnitFactory.class, and
                    // defines the bytes here, so the class links against this loader and cannot
                    // find the interface.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // initialize=true runs the factory's static initialisation; the test passes only if that
        // completes without throwing while the modules cannot link.
        Class.forName(pkg + "ServletDeploymentUnitFactory", true, loader);
    }

    @Test
    void tomcat5() throws Exception {
        // Tomcat 5 reads the first MBean server of the JVM
        List servers = MBeanServerFactory.findMBeanServer(null);
        // findMBeanServer(null) lists the servers MBeanServerFactory holds; the first is reused if
        // there is one, otherwise one is created here and released at the end.
        MBeanServer mbs = servers.isEmpty() ? MBeanServerFactory.createMBeanServer() : (MBeanServer) servers.get(0);
        ObjectName engine = new ObjectName("Catalina:type=Engine");
        ObjectName http = new ObjectName("Catalina:type=Connector,port=8081");
        ObjectName https = new ObjectName("Catalina:type=Connector,port=8443");
        mbs.registerMBean(new MapMBean(attributes("defaultHost", "localhost")), engine);
        mbs.registerMBean(new MapMBean(attributes("scheme", "http", "protocol", "HTTP/1.1", "port", 8081)), http);
        mbs.registerMBean(new MapMBean(attributes("scheme", "https", "protocol", "HTTP/1.1", "port", 8443)), https);
        try {
            DeploymentUnit du = start(new ApplicationContextFacade("Apache Tomcat/5.5.36", dir.toString()));
            ContainerInformation info = du.getInformation();
            assertTrue(du instanceof Tomcat5DeploymentUnit);
            assertTrue(info instanceof Tomcat5ContainerInformation);
            assertEquals("5.5.36", info.getVersion());
            // The expected values go through UriCanonicalizer as well, so the assertions hold
            // whatever canonical form it gives localhost.
            assertEquals(UriCanonicalizer.canonicalize("http://localhost:8081/"), info.getBaseAddressLocation());
            assertEquals(UriCanonicalizer.canonicalize("https://localhost:8443/"), info.getSslBaseAddressLocation());
        } finally {
            ServletDeploymentUnitFactory.destroyInstance();
            // A reused server outlives the test, and registering these names again in it would
            // fail with InstanceAlreadyExistsException.
            mbs.unregisterMBean(engine);
            mbs.unregisterMBean(http);
            mbs.unregisterMBean(https);
            // Releases only a server this test created, leaving one it found in place.
            if (servers.isEmpty()) {
                MBeanServerFactory.releaseMBeanServer(mbs);
            }
        }
    }

    @Test
    void jboss43() throws Exception {
        // createMBeanServer keeps the server in the factory's list under default domain "jboss",
        // so findMBeanServer reaches it until releaseMBeanServer drops it in the finally.
        MBeanServer jboss = MBeanServerFactory.createMBeanServer("jboss");
        jboss.registerMBean(new MapMBean(attributes("port", 8080, "secure", Boolean.FALSE, "protocol", "HTTP/1.1",
                "address", InetAddress.getByName("127.0.0.1"))), new ObjectName("jboss.web:type=Connector,port=8080"));
        // The ports of the two remoting locators, 4446 and 3873, come back as the EJB2 and EJB3
        // ports.
        jboss.registerMBean(new MapMBean(attributes("Locator", new InvokerLocator("socket://127.0.0.1:4446/"))),
                new ObjectName("jboss.remoting:service=Connector,transport=socket"));
        jboss.registerMBean(new MapMBean(attributes("Locator", new InvokerLocator("socket://127.0.0.1:3873/"))),
                new ObjectName("jboss.remoting:type=Connector,name=DefaultEjb3Connector,handler=ejb3"));
        try {
            DeploymentUnit du = start(new ApplicationContextFacade("JBossWeb/2.0.1.GA", dir.toString()));
            JBoss43ContainerInformation info = (JBoss43ContainerInformation) du.getInformation();
            assertTrue(du instanceof JBoss43DeploymentUnit);
            assertEquals("JBossWeb", info.getName());
            assertEquals("2.0.1.GA", info.getVersion());
            assertEquals("http://" + UriCanonicalizer.hostToFQN("127.0.0.1") + ":8080/", info.getBaseAddressLocation());
            assertEquals(4446, info.getEjb2Port());
            assertEquals(3873, info.getEjb3Port());
        } finally {
            ServletDeploymentUnitFactory.destroyInstance();
            MBeanServerFactory.releaseMBeanServer(jboss);
        }
    }

    @Test
    void websphere6() throws Exception {
        // The path repeats the cell1 and node1 keys of the server MBean's name, and the servers
        // directory its name key server1.
        Path node = Files.createDirectories(dir.resolve("config/cells/cell1/nodes/node1"));
        Files.createDirectories(node.resolve("servers/server1"));
        // The enabled WCInboundDefault chain names channel TCP_1, whose endpoint WC_defaulthost
        // maps in serverindex.xml to was.example:9080, the expected base address.
        Files.writeString(node.resolve("servers/server1/server.xml"),
                "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\""
                + " xmlns:xmi=\"http://www.omg.org/XMI\">"
                + "<services xmi:type=\"channelservice:TransportChannelService\">"
                + "<transportChannels xmi:type=\"channelservice.channels:TCPInboundChannel\" xmi:id=\"TCP_1\" endPointName=\"WC_defaulthost\"/>"
                + "<chains name=\"WCInboundDefault\" enable=\"true\" transportChannels=\"TCP_1\"/>"
                + "</services></process:Server>");
        Files.writeString(node.resolve("serverindex.xml"),
                "<serverindex:ServerIndex xmlns:serverindex=\"http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi\">"
                + "<serverEntries serverName=\"server1\">"
                + "<specialEndpoints endPointName=\"WC_defaulthost\"><endPoint host=\"was.example\" port=\"9080\"/></specialEndpoints>"
                + "<specialEndpoints endPointName=\"ORB_LISTENER_ADDRESS\"><endPoint host=\"was.example\" port=\"9100\"/></specialEndpoints>"
                + "</serverEntries></serverindex:ServerIndex>");
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        ObjectName server = new ObjectName("WebSphere:type=Server,cell=cell1,node=node1,name=server1,version=6.1.0.0");
        // Registered on the platform MBean server with no attributes; only its name carries cell,
        // node, server and version.
        platform.registerMBean(new MapMBean(new HashMap()), server);
        // Points the unit at the config directory; cleared in the finally so later tests do not
        // inherit it.
        System.setProperty("was.repository.root", dir.resolve("config").toString());
        try {
            DeploymentUnit du = start(new ServletContextFacade("IBM WebSphere Application Server/6.1", dir.toString()));
            ContainerInformation info = du.getInformation();
            assertTrue(du instanceof WebsphereV6DeploymentUnit);
            assertTrue(info instanceof Websphere6ContainerInformation);
            assertEquals("IBM WebSphere Application Server", info.getName());
            assertEquals("6.1", info.getVersion());
            assertEquals("http://was.example:9080/", info.getBaseAddressLocation());
            assertEquals(List.of("ejb://was.example:9100/"), info.getAlternateAddresses());
        } finally {
            ServletDeploymentUnitFactory.destroyInstance();
            System.clearProperty("was.repository.root");
            platform.unregisterMBean(server);
        }
    }

    @Test
    void websphere6ChainWithoutEndpointGivesNoAddress() throws Exception {
        Path node = Files.createDirectories(dir.resolve("config/cells/cell1/nodes/node1"));
        Files.createDirectories(node.resolve("servers/server1"));
        Files.writeString(node.resolve("servers/server1/server.xml"),
                "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\""
                + " xmlns:xmi=\"http://www.omg.org/XMI\">"
                + "<services xmi:type=\"channelservice:TransportChannelService\">"
                + "<transportChannels xmi:type=\"channelservice.channels:TCPInboundChannel\" xmi:id=\"TCP_1\" endPointName=\"WC_defaulthost\"/>"
                + "<transportChannels xmi:type=\"channelservice.channels:TCPInboundChannel\" xmi:id=\"TCP_2\" endPointName=\"WC_defaulthost_secure\"/>"
                + "<chains name=\"WCInboundDefault\" enable=\"true\" transportChannels=\"TCP_1\"/>"
                + "<chains name=\"WCInboundDefaultSecure\" enable=\"true\" transportChannels=\"TCP_2\"/>"
                + "</services></process:Server>");
        // Both chains are enabled, but serverindex.xml has an endpoint only for the secure channel
        // TCP_2.
        Files.writeString(node.resolve("serverindex.xml"),
                "<serverindex:ServerIndex xmlns:serverindex=\"http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi\">"
                + "<serverEntries serverName=\"server1\">"
                + "<specialEndpoints endPointName=\"WC_defaulthost_secure\"><endPoint host=\"was.example\" port=\"9443\"/></specialEndpoints>"
                + "</serverEntries></serverindex:ServerIndex>");
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        ObjectName server = new ObjectName("WebSphere:type=Server,cell=cell1,node=node1,name=server1,version=6.1.0.0");
        platform.registerMBean(new MapMBean(new HashMap()), server);
        System.setProperty("was.repository.root", dir.resolve("config").toString());
        try {
            ContainerInformation info = start(new ServletContextFacade("IBM WebSphere Application Server/6.1", dir.toString())).getInformation();
            assertTrue(info instanceof Websphere6ContainerInformation);
            // WC_defaulthost has no endpoint, so the plain base address is null while the secure
            // one is still built from port 9443.
            assertNull(info.getBaseAddressLocation());
            assertEquals("https://was.example:9443/", info.getSslBaseAddressLocation());
        } finally {
            ServletDeploymentUnitFactory.destroyInstance();
            System.clearProperty("was.repository.root");
            platform.unregisterMBean(server);
        }
    }

    @Test
    void weblogic9() throws Exception {
        // newMBeanServer keeps no reference in MBeanServerFactory, so this server is reached only
        // through the JNDI binding below and needs no release.
        MBeanServer runtime = MBeanServerFactory.newMBeanServer();
        ObjectName serverRuntime = new ObjectName("com.bea:Name=AdminServer,Type=ServerRuntime");
        ObjectName domain = new ObjectName("com.bea:Name=base_domain,Type=Domain");
        ObjectName serverConfig = new ObjectName("com.bea:Name=AdminServer,Type=Server");
        // The RuntimeService MBean links to the ServerRuntime and Domain MBeans by ObjectName, and
        // the domain's Servers array points at the server configuration holding the listen
        // address.
        runtime.registerMBean(new MapMBean(attributes("ServerRuntime", serverRuntime, "DomainConfiguration", domain)),
                new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"));
        runtime.registerMBean(new MapMBean(attributes("Name", "AdminServer", "AdminServerListenPortSecure", Boolean.FALSE,
                "AdminServerHost", "wl.example", "AdminServerListenPort", 7001, "AdminServer", Boolean.TRUE,
                "ListenPortEnabled", Boolean.TRUE, "SSLListenPortEnabled", Boolean.FALSE, "ListenPort", 7001)), serverRuntime);
        runtime.registerMBean(new MapMBean(attributes("Name", "base_domain", "AdminServerName", "AdminServer",
                "Clusters", new ObjectName[0], "Servers", new ObjectName[] {serverConfig})), domain);
        runtime.registerMBean(new MapMBean(attributes("ListenAddress", "127.0.0.1")), serverConfig);
        // With INITIAL_CONTEXT_FACTORY set, new InitialContext lookups go through
        // MapInitialContextFactory, whose BINDINGS get the runtime server; both are undone in the
        // finally.
        MapInitialContextFactory.BINDINGS.put("java:comp/env/jmx/runtime", runtime);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MapInitialContextFactory.class.getName());
        try {
            // HostServletContext returns the WebLogic server info string and gives dir as the
            // storage directory.
            DeploymentUnit du = start(new HostServletContext("WebLogic Server 9.2 MP3 Mon Mar 10 08:28:41 EDT 2008 1096261", dir.toString()));
            Weblogic9ContainerInformation info = (Weblogic9ContainerInformation) du.getInformation();
            assertTrue(du instanceof Weblogic9DeploymentUnit);
            assertEquals("WebLogic Server", info.getName());
            assertTrue(info.getVersion().startsWith("9.2"));
            assertEquals("AdminServer", info.getLocalServerName());
            assertEquals("base_domain", info.getAppServerDomainName());
            assertTrue(info.isAdminServer());
            // Only the port of the base address is checked; 7001 matches both ListenPort and
            // AdminServerListenPort.
            assertEquals(7001, new URI(info.getBaseAddressLocation()).getPort());
            // The console URL pairs AdminServerHost with port 7001.
            assertEquals("http://wl.example:7001/console", info.getAdministratorUI());
        } finally {
            ServletDeploymentUnitFactory.destroyInstance();
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            MapInitialContextFactory.BINDINGS.clear();
        }
    }
}
