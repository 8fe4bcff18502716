/*
 * Checks the parser of a descriptor whose WSServerConfig bean holds web-service host, port and
 * SOAP-address settings. Each setter must write the file at once, since the tests see results only
 * by parsing the file again.
 */
package com.raldevik.container.impl.jboss.jbossws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldevik.container.impl.jboss.InvalidDescriptorException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBossWSDeploymentConfigParserTest {

    @TempDir
    Path tmp;

    /**
     * Parses the file anew on each call and returns its first bean, so each assertion reads what
     * is on disk at that moment.
     */
    private static Bean bean(File file) throws Exception {
        return (Bean) new JBossWSDeploymentConfigParser(file).parseBeans().get(0);
    }

    @Test
    void serverConfigBeanIsReadAndRewritten() throws Exception {
        File beans = tmp.resolve("jboss-beans.xml").toFile();
        Files.writeString(beans.toPath(),
            "<deployment><bean name='WSServerConfig' class='org.jboss.wsf.stack.jbws.NativeServerConfig'>"
            + "<property name='webServiceHost'>${jboss.bind.address}</property>"
            + "<property name='modifySOAPAddress'>true</property>"
            + "</bean></deployment>");

        JBossWSDeploymentConfigParser parser = new JBossWSDeploymentConfigParser(beans);
        // -1 while the bean has no port property.
        assertEquals(-1, parser.getWSPort(false));
        parser.setOverridePorts(8080, 8443);
        parser = new JBossWSDeploymentConfigParser(beans);
        // The reads that follow show the first argument of setOverridePorts is the plain port and
        // the second the secure one.
        assertEquals(8080, parser.getWSPort(false));
        assertEquals(8443, parser.getWSPort(true));

        parser.unsetOverrideHost();
        // Both edits run on one parser instance and both show in the file, so the second write
        // keeps the removal made by the first.
        parser.disableSOAPAddressOverride();
        // An absent property reads as null, unlike an empty element, which reads as the empty
        // string in the next test.
        assertNull(bean(beans).getPropertyValue("webServiceHost"));
        assertEquals("false", bean(beans).getPropertyValue("modifySOAPAddress"));

        new JBossWSDeploymentConfigParser(beans).resetToAPDefault();
        Bean reset = bean(beans);
        assertEquals(9871, reset.getPropertyValueAsInt("webServicePort"));
        assertEquals(9872, reset.getPropertyValueAsInt("webServiceSecurePort"));
        // The reset restores the placeholder text itself, and getPropertyValue returns it
        // unresolved.
        assertEquals("${jboss.bind.address}", reset.getPropertyValue("webServiceHost"));
    }

    @Test
    void anEmptyPropertyIsReadAndSet() throws Exception {
        File beans = tmp.resolve("jboss-beans.xml").toFile();
        Files.writeString(beans.toPath(),
            "<deployment><bean name='WSServerConfig' class='org.jboss.wsf.stack.jbws.NativeServerConfig'>"
            + "<property name='webServiceHost'/>"
            + "<property name='modifySOAPAddress'>true</property>"
            + "</bean></deployment>");

        assertEquals("", bean(beans).getPropertyValue("webServiceHost"));
        new JBossWSDeploymentConfigParser(beans).setOverrideHost("ws.example");
        // Setting the host fills the empty element and leaves the neighbouring modifySOAPAddress
        // value untouched.
        assertEquals("ws.example", bean(beans).getPropertyValue("webServiceHost"));
        assertEquals("true", bean(beans).getPropertyValue("modifySOAPAddress"));
    }

    @Test
    void aFileWithoutTheServerConfigBeanIsAnInvalidDescriptor() throws Exception {
        File beans = tmp.resolve("jboss-beans.xml").toFile();
        Files.writeString(beans.toPath(), "<deployment><bean name='Other'/></deployment>");
        // A descriptor whose only bean has another name is rejected, either when the parser is
        // built or when beans are parsed.
        assertThrows(InvalidDescriptorException.class, () -> new JBossWSDeploymentConfigParser(beans).parseBeans());
    }
}
