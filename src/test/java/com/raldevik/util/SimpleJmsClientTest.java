package com.raldevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/** W9: SimpleJmsClient sends, receives and drains a queue (its WebLogic JNDI factory is the stand-in). */
class SimpleJmsClientTest {

    static final String URL = "vm://w9?create=false";

    @Test
    void sendsReceivesAndDrainsQueue() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("w9");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try {
            SimpleJmsClient.sendRequest(URL, "dynamicQueues/w9", "QueueConnectionFactory", "<a/>");
            assertEquals("<a/>", SimpleJmsClient.receiveResponse(URL, "dynamicQueues/w9", "QueueConnectionFactory"));

            SimpleJmsClient.sendRequest(URL, "dynamicQueues/w9", "QueueConnectionFactory", "<b/>");
            SimpleJmsClient.sendRequest(URL, "dynamicQueues/w9", "QueueConnectionFactory", "<c/>");
            SimpleJmsClient.drainQueue(URL, "dynamicQueues/w9", "QueueConnectionFactory");

            Connection c = new ActiveMQConnectionFactory(URL).createConnection();
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            assertNull(s.createConsumer(s.createQueue("w9")).receive(500));
            c.close();
        } finally {
            broker.stop();
        }
    }
}
