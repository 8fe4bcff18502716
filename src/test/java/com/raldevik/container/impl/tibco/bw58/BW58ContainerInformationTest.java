/*
 * Seeds the BusinessWorks engine's static properties with a home directory and domain name, then
 * checks the name, version and addresses that BW58ContainerInformation reports.
 */
package com.raldevik.container.impl.tibco.bw58;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tibco.pe.core.Engine;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BusinessWorks 5.8 container facts from the engine and its domain's tomcat server.xml.
 */
class BW58ContainerInformationTest {

    @TempDir
    Path dir;

    @Test
    void portFromTheDomainsTomcatServerXml() throws Exception {
        // The connector port comes from
        // TIB_HOME/administrator/domain/<domain>/tomcat/conf/server.xml, here 8090 under dom1.
        Path conf = Files.createDirectories(dir.resolve("administrator/domain/dom1/tomcat/conf"));
        Files.writeString(conf.resolve("server.xml"), "<Server><Service><Connector port=\"8090\"/></Service></Server>");
        // Engine.props is static, so it is cleared in the finally.
        Engine.props.setProperty("tibco.env.TIB_HOME", dir.toString());
        Engine.props.setProperty("TIBCO_DOMAIN_NAME", "dom1");
        try {
            BW58ContainerInformation info = new BW58ContainerInformation();

            assertEquals("BusinessWorks", info.getName());
            assertEquals("5.8.0", info.getVersion());
            // The expected host is this machine's canonical name in lower case.
            String host = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
            assertEquals("http://" + host + ":8090/", info.getBaseAddressLocation());
            // The server.xml has no secure connector, so there is no SSL address.
            assertNull(info.getSslBaseAddressLocation());
        } finally {
            Engine.props.clear();
        }
    }
}
