/*
 * Checks that WebsphereContainerInformation, built with no arguments, finds the local server
 * through a WebSphere Server MBean on the platform MBean server and the was.repository.root
 * property. It then reads the HTTP base address from that server's server.xml. Each test registers
 * the MBean and sets the property before construction, and undoes both in finally. Both are
 * JVM-wide, so a leftover registration would make the next registerMBean of the same name throw
 * InstanceAlreadyExistsException.
 */
package com.raldevik.container.impl.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldevik.container.impl.MapMBean;

import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebSphere container facts from the local server (AdminService) and its server.xml.
 */
class WebsphereContainerInformationTest {

    /**
     * JUnit gives each test a fresh directory, so the second test sees a repository root with no
     * server.xml in it.
     */
    @TempDir
    Path dir;

    @Test
    void baseAddressFromServerXml() throws Exception {
        // cell1, node1 and server1 in this path are the same values as the cell, node and name
        // keys of the object name registered below.
        Path server = Files.createDirectories(dir.resolve("cells/cell1/nodes/node1/servers/server1"));
        Files.writeString(server.resolve("server.xml"),
                "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\""
                + " xmlns:xmi=\"http://www.omg.org/XMI\">"
                + "<components xmi:id=\"ApplicationServer_1\"><components xmi:id=\"WebContainer_1\">"
                + "<transports xmi:id=\"HTTPTransport_1\"><address host=\"was.example\" port=\"9080\"/></transports>"
                + "</components></components></process:Server>");
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        ObjectName local = new ObjectName("WebSphere:type=Server,cell=cell1,node=node1,name=server1");
        platform.registerMBean(new MapMBean(new HashMap()), local);
        System.setProperty("was.repository.root", dir.toString());
        try {
            WebsphereContainerInformation info = new WebsphereContainerInformation();

            assertEquals("http://was.example:9080/", info.getBaseAddressLocation());
            assertEquals("IBM", info.getVendor());
        } finally {
            System.clearProperty("was.repository.root");
            platform.unregisterMBean(local);
        }
    }

    @Test
    void missingServerXmlFailsTheConstruction() throws Exception {
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        ObjectName local = new ObjectName("WebSphere:type=Server,cell=cell1,node=node1,name=server1");
        platform.registerMBean(new MapMBean(new HashMap()), local);
        System.setProperty("was.repository.root", dir.toString());
        try {
            // The MBean and property match the first test and only server.xml is absent, so this
            // failure comes from the missing file.
            assertThrows(FileNotFoundException.class, () -> new WebsphereContainerInformation());
        } finally {
            System.clearProperty("was.repository.root");
            platform.unregisterMBean(local);
        }
    }
}
