/*
 * Tests how JmsConnectionPool shares, drops and closes JmsConnection objects, using a JNDI stub
 * made of dynamic proxies instead of a broker. StubContextFactory is named in each configuration's
 * environment, so lookups return stub factories whose connections count their close calls in the
 * static counter closes and throw on close while failClose is set. Both static fields are shared
 * by all tests, so a test resets failClose in a finally block and compares closes with a snapshot
 * rather than with an absolute value. Each test builds its configuration with its own factory
 * name.
 */
package com.raldevik.wsclient.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

/** The pool shares one connection per factory and drops the connections it closes. */
class JmsConnectionPoolTest {

    /**
     * Counts close calls on stub connections from all tests together; a close counts even when it
     * then throws.
     */
    static final AtomicInteger closes = new AtomicInteger();
    /**
     * While true, close on a stub connection throws JMSException after being counted.
     */
    static volatile boolean failClose;

    /**
     * Builds a proxy of one interface that answers hashCode, equals and toString by identity and
     * hands every other call to h; without this, a handler returning null for hashCode would make
     * the proxy throw NullPointerException when used as a hash key.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, InvocationHandler h) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            case "toString": return type.getSimpleName() + "@" + System.identityHashCode(p);
            default: return h.invoke(p, m, a);
            }
        });
    }

    /** JNDI that serves a connection factory of stub connections and a stub queue. */
    public static class StubContextFactory implements InitialContextFactory {
        /**
         * Lookup of a name starting with "cf" gives a connection factory; any other name gives a
         * queue, and every other Context method returns null.
         */
        public Context getInitialContext(Hashtable<?, ?> env) {
            return stub(Context.class, (p, m, a) -> {
                if (!m.getName().equals("lookup"))
                    return null;
                if (String.valueOf(a[0]).startsWith("cf"))
                    return stub(ConnectionFactory.class, (p2, m2, a2) -> stub(Connection.class, (p3, m3, a3) -> {
                        if (m3.getName().equals("close")) {
                            closes.incrementAndGet();
                            if (failClose)
                                throw new JMSException("close failed");
                        }
                        return null;
                    }));
                return stub(Queue.class, (p2, m2, a2) -> null);
            });
        }
    }

    /**
     * Configures factory factoryName and queue "q", points JNDI at StubContextFactory by class
     * name, and connects, so the names resolve through the stub.
     */
    static JmsEndpointConfig config(String factoryName) throws Exception {
        JmsEndpointConfig epc = new JmsEndpointConfig();
        epc.init(factoryName, "q", null, null);
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, StubContextFactory.class.getName());
        epc.setContextProperties(env);
        epc.connect();
        return epc;
    }

    @Test
    void purgedConnectionsAreNotHandedOutAgain() throws Exception {
        JmsEndpointConfig epc = config("cf-purge");
        JmsConnection first = JmsConnectionPool.getConnection(epc);

        // After the purge the pool must not give back first, but a new wrapper holding a live
        // connection, which is returned at the end.
        JmsConnectionPool.purgeConnections();
        JmsConnection next = JmsConnectionPool.getConnection(epc);

        assertNotSame(first, next);
        assertNotNull(next.get());
        JmsConnectionPool.putConnection(epc, next);
    }

    @Test
    void connectionWhoseCloseFailedIsNotHandedOutAgain() throws Exception {
        JmsEndpointConfig epc = config("cf-failclose");
        JmsConnection first = JmsConnectionPool.getConnection(epc);

        // putConnection by the only holder is expected to close the connection; with failClose set
        // that close throws, and the pool must still forget the connection.
        failClose = true;
        try {
            assertThrows(JMSException.class, () -> JmsConnectionPool.putConnection(epc, first));
        } finally {
            failClose = false;
        }
        JmsConnection next = JmsConnectionPool.getConnection(epc);

        assertNotSame(first, next);
        assertNotNull(next.get());
        JmsConnectionPool.putConnection(epc, next);
    }

    @Test
    void connectionDroppedWhileSharedKeepsItsSuccessorPooled() throws Exception {
        // Two gets on one factory before any put must return the very same pooled object, as a
        // listener and a sender would share it.
        JmsEndpointConfig epc = config("cf-shared");
        JmsConnection listenerConn = JmsConnectionPool.getConnection(epc);
        JmsConnection senderConn = JmsConnectionPool.getConnection(epc);
        assertSame(listenerConn, senderConn);
        // Snapshot of the shared counter; only the growth from here is checked.
        int closed = closes.get();

        // the listener drops its connection to reconnect while a sender still uses it
        JmsConnectionPool.releaseConnection(epc, listenerConn);
        JmsConnection fresh = JmsConnectionPool.getConnection(epc);
        // the sender is done with the old connection
        JmsConnectionPool.putConnection(epc, senderConn);
        // Exactly one close happened across the release, the new get and the sender's put of the
        // old connection.
        assertEquals(closed + 1, closes.get());

        // The release must not have dropped the successor, so the next get shares fresh.
        JmsConnection again = JmsConnectionPool.getConnection(epc);
        assertSame(fresh, again);
        assertNotNull(again.get());
        JmsConnectionPool.putConnection(epc, again);
        JmsConnectionPool.putConnection(epc, fresh);
        // With both holders of fresh gone, one more close has happened, two since the snapshot.
        assertEquals(closed + 2, closes.get());
    }
}
