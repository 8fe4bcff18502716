/*
 * Tests the apjms sender against one embedded ActiveMQ broker named w3 that lives for the whole
 * class. A plain ActiveMQ connection opened with the broker serves the responder threads, which
 * answer one request each, and lets tests read queues directly. Each test builds its sender from a
 * queue name, the factory name and options, then checks request/reply on a temporary queue,
 * selection by correlation id on a fixed reply queue, one-way sends, removal of temporary reply
 * queues while a pooled connection stays open, and timeouts from the sender or from the endpoint
 * options.
 */
package com.raldevik.wsclient.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.CharMessage;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSender;

import java.net.URI;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.RegionBroker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** W3: SOAP over apjms: request/reply, one-way and timeout, against an embedded ActiveMQ broker. */
class JmsSenderTest {

    /**
     * With create=false, clients only join the broker named w3 that startBroker runs.
     */
    static final String BROKER_URL = "vm://w3?create=false";
    static final String JNDI = "jndi.java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory"
            + "&jndi.java.naming.provider.url=" + BROKER_URL;
    static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><ping/></soap:Body></soap:Envelope>";

    static BrokerService broker;
    static Connection conn;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("w3");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // The connection is started here, as its consumers receive nothing until it is.
        conn = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
        conn.start();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        conn.close();
        broker.stop();
    }

    /** Answers one request from the queue on its JMSReplyTo, with its correlation id. */
    static Thread responder(String queue, String strayCorrelationId) {
        // Waits up to 10 s for one request; if none comes, receive gives null, the next line
        // throws, and the sender sees no reply.
        Thread t = new Thread(() -> {
            try {
                Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageConsumer c = s.createConsumer(s.createQueue(queue));
                TextMessage req = (TextMessage) c.receive(10000);
                MessageProducer p = s.createProducer(req.getJMSReplyTo());
                // A stray reply with a foreign correlation id goes first, so the sender only
                // passes if it picks its own reply by id.
                if (strayCorrelationId != null) {
                    TextMessage stray = s.createTextMessage("<stray/>");
                    stray.setJMSCorrelationID(strayCorrelationId);
                    p.send(stray);
                }
                // The reply holds the SOAPAction property and the request text length, so the test
                // can check what was sent.
                TextMessage reply = s.createTextMessage("<pong action='" + req.getStringProperty("SOAPAction") + "'>"
                        + req.getText().length() + "</pong>");
                // Answers with the request's correlation id if it has one, else with its message
                // id, so either way the sender uses works.
                reply.setJMSCorrelationID(req.getJMSCorrelationID() != null ? req.getJMSCorrelationID()
                        : req.getJMSMessageID());
                p.send(reply);
                s.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    static WSSender sender(String query) throws Exception {
        URI uri = new URI("apjms:///dynamicQueues/" + query + JNDI);
        return WSClient.createEndpoint(uri, "urn:ping").createSender(WSClient.createSession());
    }

    @Test
    void requestGetsReplyOnTemporaryQueue() throws Exception {
        Thread t = responder("w3temp", null);
        WSSender sender = sender("w3temp@ConnectionFactory?");
        WSMessage req = sender.createMessage();
        req.setContentString(ENVELOPE);

        WSMessage resp = sender.send(req);
        t.join();

        assertNull(resp.getError());
        // The action comes back quoted and the length is that of ENVELOPE, e.g. the whole envelope
        // text as sent.
        assertEquals("<pong action='\"urn:ping\"'>" + ENVELOPE.length() + "</pong>", resp.getContentString());
    }

    @Test
    void fixedReplyToSelectsReplyByCorrelationId() throws Exception {
        // The stray reply "not-mine" lands on the fixed queue w3replies ahead of the real one.
        Thread t = responder("w3fixed", "not-mine");
        WSSender sender = sender("w3fixed@ConnectionFactory?replyTo=dynamicQueues/w3replies&");
        WSMessage req = sender.createMessage();
        req.setContentString(ENVELOPE);

        WSMessage resp = sender.send(req);
        t.join();

        assertNull(resp.getError());
        assertTrue(resp.getContentString().startsWith("<pong"));
    }

    @Test
    void oneWaySendDoesNotWaitForReply() throws Exception {
        WSSender sender = sender("w3oneway@ConnectionFactory?timeout=5000&");
        WSMessage req = sender.createMessage();
        ((CharMessage) req).setOpType(AbstractEndpoint.OPTYPE_ONE_WAY);
        req.setContentString(ENVELOPE);

        // The endpoint timeout is 5000 ms, so a return well before it shows the sender did not
        // wait for a reply.
        long start = System.currentTimeMillis();
        WSMessage resp = sender.send(req);

        assertTrue(System.currentTimeMillis() - start < 5000);
        assertNull(resp.getError());
        Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Nothing else consumes w3oneway, so the sent message is still there and must carry no
        // reply destination.
        Message sent = s.createConsumer(s.createQueue("w3oneway")).receive(5000);
        assertNotNull(sent);
        assertNull(sent.getJMSReplyTo());
        s.close();
    }

    @Test
    void temporaryReplyQueuesGoWhileTheConnectionStaysPooled() throws Exception {
        WSSender sender = sender("w3shared@ConnectionFactory?");
        JmsEndpointConfig epc = ((JmsSender) sender).getJmsEndpointConfig();
        // another user of the same factory, such as a listener, keeps the connection open
        JmsConnection held = JmsConnectionPool.getConnection(epc);
        try {
            for (int i = 0; i < 2; i++) {
                Thread t = responder("w3shared", null);
                WSMessage req = sender.createMessage();
                req.setContentString(ENVELOPE);
                WSMessage resp = sender.send(req);
                t.join();
                assertNull(resp.getError());
            }
            // The broker must hold no temporary queues after the two exchanges.
            assertEquals(0, ((RegionBroker) broker.getRegionBroker()).getTempQueueRegion().getDestinationMap().size());
        } finally {
            JmsConnectionPool.putConnection(epc, held);
        }
    }

    @Test
    void timeoutSetOnTheSenderBoundsTheWaitForAReply() throws Exception {
        WSSender sender = sender("w3slow@ConnectionFactory?");
        // No responder reads w3slow, so the wait ends only by the 300 ms timeout set on the
        // sender, which must give the same reason code as the endpoint option below.
        sender.setTimeout(300);
        WSMessage req = sender.createMessage();
        req.setContentString(ENVELOPE);

        long start = System.currentTimeMillis();
        WSMessage resp = sender.send(req);

        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(8, resp.getError().getReason());
    }

    @Test
    void noResponderGivesTimeoutError() throws Exception {
        // The timeout here comes from the endpoint options; with no responder the reply is an
        // error of type TransportException.
        WSSender sender = sender("w3none@ConnectionFactory?timeout=300&");
        WSMessage req = sender.createMessage();
        req.setContentString(ENVELOPE);

        WSMessage resp = sender.send(req);

        assertTrue(resp.getError() instanceof TransportException);
        assertEquals(8, resp.getError().getReason());
    }
}
