/*
 * Checks that JmsEndpointConfig.copy gives a configuration whose context properties and plain
 * properties can be added to or changed without the original seeing it.
 */
package com.raldevik.wsclient.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The configuration of a JMS endpoint. */
class JmsEndpointConfigTest {

    @Test
    void copyTakesItsOwnPropertiesAndContextProperties() throws Exception {
        JmsEndpointConfig orig = new JmsEndpointConfig();
        orig.init("ConnectionFactory", "q", null, null);
        Hashtable env = new Hashtable();
        env.put("java.naming.provider.url", "vm://a");
        orig.setContextProperties(env);
        orig.setProperty("p", "1");

        // The copy is changed after copying; the original's values "1" and no principal must stay
        // as they were.
        JmsEndpointConfig copy = JmsEndpointConfig.copy(orig);
        Hashtable more = new Hashtable();
        more.put("java.naming.security.principal", "u");
        copy.addInContextProperties(more);
        copy.setProperty("p", "2");

        assertEquals("u", copy.getContextProperties().get("java.naming.security.principal"));
        assertEquals("2", copy.getProperty("p"));
        assertNull(orig.getContextProperties().get("java.naming.security.principal"));
        assertEquals("1", orig.getProperty("p"));
    }
}
