package com.raldevik.wsclient.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSListener;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSender;

import java.net.URI;

import org.apache.activemq.broker.BrokerService;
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
            WSEndpoint ep = WSClient.createEndpoint(new URI("apjms:///dynamicQueues/w4@ConnectionFactory"
                    + "?jndi.java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory"
                    + "&jndi.java.naming.provider.url=vm://w4?create=false"), "urn:echo");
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
                    assertEquals("<echo action='\"urn:echo\"'><req>" + i + "</req></echo>", resp.getContentString());
                }
            } finally {
                listener.stop();
            }
        } finally {
            broker.stop();
        }
    }
}
