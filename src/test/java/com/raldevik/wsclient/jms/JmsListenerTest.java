package com.raldevik.wsclient.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSListener;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSRequestProcessor;
import com.raldevik.wsclient.WSSender;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.Test;

/** W4: a JMS listener serves the requests of a queue through a request processor. */
class JmsListenerTest {

    @Test
    void listenerServesRequestsAndSendsReplies() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("w4");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try {
            // The path dynamicQueues/w4 names the queue and @ConnectionFactory the factory; the vm
            // URL joins the broker named w4 started above.
            WSEndpoint ep = WSClient.createEndpoint(new URI("apjms:///dynamicQueues/w4@ConnectionFactory"
                    + "?jndi.java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory"
                    + "&jndi.java.naming.provider.url=vm://w4?create=false"), "urn:echo");
            // The reply carries the request's SOAPAction, so the test also checks what the sender
            // put in it.
            WSListener listener = ep.createListener(exchange -> exchange.getResponse().setContentString(
                    "<echo action='" + exchange.getRequest().getSOAPAction() + "'>"
                    + exchange.getRequest().getContentString() + "</echo>"));
            listener.start();
            try {
                WSSender sender = ep.createSender(WSClient.createSession());
                for (int i = 1; i <= 2; i++) {
                    WSMessage req = sender.createMessage();
                    req.setContentString("<req>" + i + "</req>");
                    WSMessage resp = sender.send(req);
                    assertNull(resp.getError());
                    // The action arrives as the endpoint's "urn:echo" wrapped in double quotes.
                    assertEquals("<echo action='\"urn:echo\"'><req>" + i + "</req></echo>", resp.getContentString());
                }
            } finally {
                listener.stop();
            }
        } finally {
            broker.stop();
        }
    }

    static final WSRequestProcessor ECHO = exchange -> exchange.getResponse().setContentString(
            "<echo>" + exchange.getRequest().getContentString() + "</echo>");

    static BrokerService broker(String name) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName(name);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        return broker;
    }

    /**
     * query is empty or a list of options each ending in "&", so the JNDI options can follow it
     * directly.
     */
    static WSEndpoint endpoint(String name, String query) throws Exception {
        return WSClient.createEndpoint(new URI("apjms:///dynamicQueues/" + name + "@ConnectionFactory?" + query
                + "jndi.java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory"
                + "&jndi.java.naming.provider.url=vm://" + name + "?create=false"), "urn:echo");
    }

    /**
     * Each request has its own number, so a reply matched to the wrong request fails the equality
     * check.
     */
    static void roundTrip(WSEndpoint ep, int requests) throws Exception {
        WSSender sender = ep.createSender(WSClient.createSession());
        for (int i = 1; i <= requests; i++) {
            WSMessage req = sender.createMessage();
            req.setContentString("<req>" + i + "</req>");
            WSMessage resp = sender.send(req);
            assertNull(resp.getError());
            assertEquals("<echo><req>" + i + "</req></echo>", resp.getContentString());
        }
    }

    /** A handler whose receive failed, as when its broker went away, retrying every 100 ms. */
    static Thread waiting(JmsHandler handler, AtomicReference<Throwable> failure) {
        // Sets the retry interval directly, which the test reaches from the same package; the
        // thread is a daemon so a wait that never ends cannot keep the JVM alive, and any
        // throwable is stored because one thrown on another thread would not fail the test.
        handler.m_readInterval = 100;
        Thread t = new Thread(() -> {
            try {
                handler.waitForJms();
            } catch (Throwable x) {
                failure.set(x);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void listenerThatFailedToStartStartsOnceTheBrokerIsUp() throws Exception {
        WSEndpoint ep = endpoint("w4late", "");
        WSListener listener = ep.createListener(ECHO);
        // No broker named w4late runs yet, so start must fail; the same listener is then started
        // again once the broker is up.
        assertThrows(TransportException.class, listener::start);

        BrokerService broker = broker("w4late");
        try {
            listener.start();
            try {
                roundTrip(ep, 1);
            } finally {
                listener.stop();
            }
        } finally {
            broker.stop();
        }
    }

    @Test
    void repliesLeaveNoProducerOpen() throws Exception {
        BrokerService broker = broker("w4prod");
        try {
            // A fixed reply queue w4replies is used, so the listener's reply producers show up in
            // that queue's statistics.
            WSEndpoint ep = endpoint("w4prod", "replyTo=dynamicQueues/w4replies&");
            WSListener listener = ep.createListener(ECHO);
            listener.start();
            try {
                roundTrip(ep, 2);
                org.apache.activemq.broker.region.Destination replies = broker.getDestination(new ActiveMQQueue("w4replies"));
                // The producer count is polled for up to 5 s instead of being read once, giving
                // the listener's side time to close its producers.
                long deadline = System.currentTimeMillis() + 5000;
                while (replies.getDestinationStatistics().getProducers().getCount() > 0
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50);
                }
                assertEquals(0, replies.getDestinationStatistics().getProducers().getCount());
            } finally {
                listener.stop();
            }
        } finally {
            broker.stop();
        }
    }

    @Test
    void handlerWaitingForItsBrokerReconnectsWhenItIsBack() throws Exception {
        WSEndpoint ep = endpoint("w4back", "");
        // The handler is built without a listener, so waitForJms is driven alone.
        JmsHandler handler = new JmsHandler((JmsEndpoint) ep, ECHO);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread t = waiting(handler, failure);
        // At 100 ms per attempt, 500 ms lets about five connection attempts fail before the broker
        // starts.
        Thread.sleep(500); // several attempts fail

        BrokerService broker = broker("w4back");
        try {
            // Once the broker is up, the wait must end within 10 s, without a throwable and with
            // the handler connected.
            t.join(10000);
            assertNull(failure.get());
            assertFalse(t.isAlive());
            assertTrue(handler.isConnected());
            handler.disconnect();
        } finally {
            broker.stop();
        }
    }

    @Test
    void interruptEndsTheWaitForAnAbsentBroker() throws Exception {
        WSEndpoint ep = endpoint("w4gone", "");
        JmsHandler handler = new JmsHandler((JmsEndpoint) ep, ECHO);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread t = waiting(handler, failure);
        Thread.sleep(500);

        // No broker ever starts, so only the interrupt can end the wait; it must end within 5 s
        // and not throw.
        t.interrupt();
        t.join(5000);

        assertFalse(t.isAlive());
        assertNull(failure.get());
    }
}
