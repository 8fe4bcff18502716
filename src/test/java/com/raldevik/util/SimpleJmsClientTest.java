/*
 * Runs SimpleJmsClient against an in-memory ActiveMQ broker named simplejms. One message is sent
 * and must come back with the same text. Two more are sent and drained, and then a plain ActiveMQ
 * consumer must find the queue empty. The broker is stopped in finally even if an assertion fails.
 */
package com.raldevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/** SimpleJmsClient sends, receives and drains a queue (the WebLogic JNDI factory of stubs/ hands on to ActiveMQ). */
class SimpleJmsClientTest {

    /**
     * With create=false the vm transport only joins the broker started in the test and never
     * starts an embedded one of its own.
     */
    static final String URL = "vm://simplejms?create=false";

    @Test
    void sendsReceivesAndDrainsQueue() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("simplejms");
        // Without persistence or JMX the broker lives only in memory and leaves nothing behind
        // after the test.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try {
            // The client names the queue with the dynamicQueues/ prefix, and the check below reads
            // the same queue under its bare name, requests.
            SimpleJmsClient.sendRequest(URL, "dynamicQueues/requests", "QueueConnectionFactory", "<a/>");
            assertEquals("<a/>", SimpleJmsClient.receiveResponse(URL, "dynamicQueues/requests", "QueueConnectionFactory"));

            SimpleJmsClient.sendRequest(URL, "dynamicQueues/requests", "QueueConnectionFactory", "<b/>");
            SimpleJmsClient.sendRequest(URL, "dynamicQueues/requests", "QueueConnectionFactory", "<c/>");
            SimpleJmsClient.drainQueue(URL, "dynamicQueues/requests", "QueueConnectionFactory");

            Connection c = new ActiveMQConnectionFactory(URL).createConnection();
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // receive(500) returns null only when nothing arrives within 500 ms, which shows the
            // drain removed both messages.
            assertNull(s.createConsumer(s.createQueue("requests")).receive(500));
            c.close();
        } finally {
            broker.stop();
        }
    }
}
