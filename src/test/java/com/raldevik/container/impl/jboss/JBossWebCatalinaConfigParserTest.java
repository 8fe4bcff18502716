/*
 * Exercises the server.xml parser against files written into a fresh temporary directory. It reads
 * HTTP/1.1 connector ports and SSL state, drops secure connectors, and resets the file to a single
 * plain HTTP connector while the AJP connector stays. Every change is checked through a new parser
 * over the same file, so the assertions see only what reached disk.
 */
package com.raldevik.container.impl.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBossWebCatalinaConfigParserTest {

    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so no test sees
     * another's server.xml.
     */
    @TempDir
    Path tmp;

    @Test
    void connectorsAreReadAndRewritten() throws Exception {
        File serverXml = tmp.resolve("server.xml").toFile();
        Files.writeString(serverXml.toPath(),
            "<Server><Service name='jboss.web'>"
            + "<Connector port='8080' protocol='HTTP/1.1' address='${jboss.bind.address}' redirectPort='8443'/>"
            + "<Connector port='8443' protocol='HTTP/1.1' secure='true' sslProtocol='TLS'/>"
            + "<Connector port='8009' protocol='AJP/1.3'/>"
            + "</Service></Server>");

        JBossWebCatalinaConfigParser parser = new JBossWebCatalinaConfigParser(serverXml);
        // The plain port comes from the connector without secure='true' and the secure port from
        // the one with it; the AJP connector counts toward neither.
        assertEquals(8080, parser.getHttp11NonSecurePort());
        assertEquals(8443, parser.getHttp11SecurePort());
        assertTrue(parser.isSSLEnabled());
        // parseConnectors groups connectors by their protocol attribute, with a List for each
        // value, hence the raw cast.
        assertEquals(1, ((List) parser.parseConnectors().get("AJP/1.3")).size());

        parser.removeAllSSLConnectors();
        // The removal reaches the file through saveToConfigFile, and the reloaded parser reports
        // -1 when no secure connector is left.
        parser.saveToConfigFile();
        parser = new JBossWebCatalinaConfigParser(serverXml);
        assertFalse(parser.isSSLEnabled());
        assertEquals(-1, parser.getHttp11SecurePort());
        assertEquals(8080, parser.getHttp11NonSecurePort());

        // No save follows the reset, yet the reloaded file shows its result, so resetToAPDefault
        // writes the file itself; it leaves exactly one plain HTTP/1.1 connector, on port 9871.
        parser.resetToAPDefault();
        parser = new JBossWebCatalinaConfigParser(serverXml);
        List plain = new ArrayList();
        // The method fills the list passed in rather than returning one.
        parser.getHttp11NonSecureConnectors(plain);
        assertEquals(1, plain.size());
        assertEquals(9871, ((Connector) plain.get(0)).getPort());
        assertEquals(1, ((List) parser.parseConnectors().get("AJP/1.3")).size());
    }

    @Test
    void withOnlyAnAjpConnectorThereIsNoHttpConnectorUntilTheReset() throws Exception {
        File serverXml = tmp.resolve("server.xml").toFile();
        Files.writeString(serverXml.toPath(),
            "<Server><Service name='jboss.web'><Connector port='8009' protocol='AJP/1.3'/></Service></Server>");

        JBossWebCatalinaConfigParser parser = new JBossWebCatalinaConfigParser(serverXml);
        // With only AJP/1.3 present, both port lookups give -1 and both list lookups add nothing.
        assertEquals(-1, parser.getHttp11NonSecurePort());
        assertEquals(-1, parser.getHttp11SecurePort());
        assertFalse(parser.isSSLEnabled());
        List plain = new ArrayList();
        List secure = new ArrayList();
        parser.getHttp11NonSecureConnectors(plain);
        parser.getHttp11SecureConnectors(secure);
        assertTrue(plain.isEmpty());
        assertTrue(secure.isEmpty());

        parser.resetToAPDefault();
        parser = new JBossWebCatalinaConfigParser(serverXml);
        assertEquals(9871, parser.getHttp11NonSecurePort());
        assertEquals(1, ((List) parser.parseConnectors().get("AJP/1.3")).size());
    }

    @Test
    void aFileThatIsNotXmlIsAnInvalidDescriptor() throws Exception {
        File serverXml = tmp.resolve("server.xml").toFile();
        Files.writeString(serverXml.toPath(), "<Server><Service>");
        // The XML is unclosed, and the exception may come from the constructor or from
        // parseConnectors, since both run inside the lambda.
        assertThrows(InvalidDescriptorException.class,
            () -> new JBossWebCatalinaConfigParser(serverXml).parseConnectors());
    }
}
