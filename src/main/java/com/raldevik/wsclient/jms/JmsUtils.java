/*
 * Gives the JMS client the help it needs around the JMS and JNDI APIs: building a JNDI context,
 * looking up connection factories and destinations, and creating connections, sessions, producers
 * and consumers. Each create, send and receive helper picks the queue-specific, topic-specific or
 * generic JMS call by checking the runtime type of its argument, so the same calling code works
 * with JMS 1.0 style and unified providers. A typical path is createConnection, which returns a
 * started connection, then createSession, then createSender or createReceiver, then send or
 * receive. Failures become TransportExceptions with localized text from the package's error and
 * text managers.
 */
package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.text.TextManager;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.WSMessage;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Miscellaneous utility functions.
 * 
 */
public class JmsUtils {


    /**
     * Output details of a JMS message.  (debug)
     */
    public static void dumpMessage(Message msg, PrintStream os) {
        // Delegates to messageToStr, so printed output and the string form stay identical.
        os.println(messageToStr(msg));
    }


    /**
     * Output details of a JMS message.  (debug)
     */
    public static String messageToStr(Message msg) {
        StringBuffer os = new StringBuffer();
        // A single try covers every getter, so if one throws, the text gathered so far is kept and
        // the exception text is appended after it.
        try {
            os.append("JMS Message");
            os.append("\n\tclass : "); os.append(msg.getClass().getName());

            // JMS Defined Headers
            os.append("\n\ttype : ");          os.append(msg.getJMSType());
            // The timestamp is appended as raw epoch milliseconds, not as a formatted date.
            os.append("\n\ttimeStamp : ");     os.append(msg.getJMSTimestamp());
            os.append("\n\tmessageId : ");     os.append(msg.getJMSMessageID());
            os.append("\n\tcorrelationId : "); os.append(msg.getJMSCorrelationID());

            Destination dest;
            dest = msg.getJMSDestination();
            os.append("\n\tdestination : ");
            os.append(dest==null? "null" : dest.toString());

            dest = msg.getJMSReplyTo();
            os.append("\n\treplyTo : ");
            os.append(msg.getJMSReplyTo());

            // Defined Properties
            Enumeration names = msg.getPropertyNames();
            // Each property is read through getStringProperty, which converts non-string property
            // values to their string form.
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = msg.getStringProperty(name);
                os.append("\n\tproperty(");
                os.append(name);
                os.append(") : ");
                os.append(value);
            }

            // Message Payload.
            if (msg instanceof TextMessage) {
                // Only TextMessage payloads are printed; other message types show headers and
                // properties only.
                os.append("\nBEGIN TEXT MESSAGE:");
                os.append(((TextMessage)  msg).getText());
                os.append("\nEND TEXT MESSAGE:");
            }
        } catch (JMSException ex) {
            os.append("\n\tException while getting JMS message info : ");
            os.append(ex.toString());
        }
        os.append("\n");
        return os.toString();
    }


    /**
     * helper to create an identity string for an object,
     * so that output of a handler instance can be paired with output from a 
     * JmsWorkerThread.
     * 
     * @param o any object
     * @return the object's identity string.
     */
    public static String getIdentityString(Object o) {
        // identityHashCode ignores any overridden hashCode, so equal but distinct objects get
        // different strings while one instance always gets the same one.
        return String.valueOf(System.identityHashCode(o));
    }

    public static final boolean isTwoWay(WSMessage req) {
        // A message counts as two-way only when its operation type is request-response; every
        // other type is one-way.
        return (req.getOpType() == AbstractEndpoint.OPTYPE_REQUEST_RESPONSE);
    }


    public static final Context makeContext(Hashtable env) throws TransportException {
        try {
            Context c;
            // With a null environment, InitialContext uses the default JNDI settings from system
            // properties and resource files.
            if (env == null)
                c = new InitialContext();
            else
                c = new InitialContext(env);
            return c;
        } catch (NamingException ex) {
            // Every NamingException is wrapped with code 3, and its toString, which includes the
            // class name, is carried in the message.
            throw new TransportException(
                    3, 0, 
                    errors.getText("JmsUtils-Transport-Exception", new Object[]{ex.toString()}));
        }
    }

    /**
     * @param cfName -- ConnectionFactory name from config
     * @return the ConnectionFactory bound to the name
     * @throws TransportException if the name cannot be resolved.
     */
    public static final ConnectionFactory lookupFactory(Context ctx, String cfName) 
    throws TransportException {
        try {
            // The cast is checked here, so an object bound under the name that is not a
            // ConnectionFactory raises ClassCastException and gets its own message.
            return (ConnectionFactory) ctx.lookup(cfName);
        } catch (NamingException ex) {
            // explain gives a short message when the name is not bound and the raw exception text
            // for other naming failures.
            throw lookupFactoryError(cfName, explain(cfName, ex));
        } catch (ClassCastException ex) {
            throw lookupFactoryError(
                    cfName, 
                    explainType("ConnectionFactory", cfName, ex.getMessage()));
        }
    }

    /**
     * @param destName -- Destination name from config
     * @return the Destination bound to the name
     * @throws TransportException if the name cannot be resolved.
     */
    public static final Destination lookupDestination(Context ctx, String destName) 
    throws TransportException {
        try {
            // This follows the same pattern as lookupFactory, but expects a Destination.
            return (Destination) ctx.lookup(destName);
        } catch (NamingException ex) {
            throw lookupDestinationError(destName, explain(destName, ex));
        } catch (ClassCastException ex) {
            throw lookupDestinationError(destName, explainType("Destination", destName, ex.getMessage()));
        }
    }

    /**
     * Obtains an appropriate JMS connection from the configured Factory
     * @param conf
     * @return a type-appropriate Connection (QueueConnection or TopicConnection)
     * @throws JMSException
     */
    public static Connection createConnection(JmsEndpointConfig conf) 
    throws JMSException {
        String user = conf.getFactoryUser();
        String pass = conf.getFactoryPassword();
        ConnectionFactory factory = conf.getFactory();
        Connection conn;
        // The queue test comes before the topic test, so a factory that implements both interfaces
        // yields a queue connection.
        if (factory instanceof QueueConnectionFactory) {
            QueueConnectionFactory qcf =
                (QueueConnectionFactory) factory;
            // A null user selects the no-credential call; once a user is set, the password is
            // passed as given.
            if (user == null)
                conn = qcf.createQueueConnection();
            else
                conn = qcf.createQueueConnection(user, pass);
        } else if (factory instanceof TopicConnectionFactory) {
            TopicConnectionFactory tcf =
                (TopicConnectionFactory) factory;
            if (user == null)
                conn = tcf.createTopicConnection();
            else
                conn = tcf.createTopicConnection(user, pass);
        } else {
            // Factories of neither legacy type use the generic JMS 1.1 calls.
            if (user == null)
                conn = factory.createConnection();
            else
                conn = factory.createConnection(user, pass);
        }
        // The connection has been created in a stopped state and must be 
        // explicitly started to receive any messages.
        conn.start();
        return conn;
    }

    public static Session createSession(JmsConnection conn, boolean transacted, int ackMode) 
    throws JMSException 
    {
        // This unwraps the JmsConnection and applies the same type-based dispatch as the
        // Connection overload.
        return createSession(conn.get(), transacted, ackMode);
    }

    public static Session createSession(Connection conn, boolean transacted, int ackMode) 
    throws JMSException {
        Session sess;
        // The dispatch matches createConnection, so a connection made there gets a session of the
        // matching kind.
        if (conn instanceof QueueConnection) {
            sess = ((QueueConnection)conn).createQueueSession(transacted, ackMode);
        } else if (conn instanceof TopicConnection) {
            sess = ((TopicConnection)conn).createTopicSession(transacted, ackMode);
        } else {
            sess = conn.createSession(transacted, ackMode);
        }
        return sess;
    }

    public static MessageProducer createSender(Session sess, Destination dest) throws JMSException {
        MessageProducer prod;
        if (sess instanceof QueueSession) {
            // The destination is cast to the session's kind, so passing a Topic to a queue session
            // throws ClassCastException.
            prod = ((QueueSession)sess).createSender((Queue)dest);
        } else if (sess instanceof TopicSession) {
            prod = ((TopicSession)sess).createPublisher((Topic)dest);
        } else {
            prod = sess.createProducer(dest);
        }
        return prod;
    }

    public static MessageConsumer createReceiver(Session sess, Destination dest, String selector) throws JMSException {
        MessageConsumer cons;
        if (sess instanceof QueueSession) {
            cons = ((QueueSession)sess).createReceiver((Queue)dest, selector);
        } else if (sess instanceof TopicSession) {
            // With noLocal set to true, the subscriber skips messages published on its own
            // connection.
            cons = ((TopicSession)sess).createSubscriber(
                            (Topic)dest, 
                            selector,
                            true);
        } else {
            cons = sess.createConsumer(dest, selector);
        }
        return cons;
    }

    public static void send(MessageProducer prod, Message msg) throws JMSException {
        // Topic publishers use publish and queue senders use send; otherwise the generic send is
        // called.
        if (prod instanceof QueueSender) {
            ((QueueSender)prod).send(msg);
        } 
        else if (prod instanceof TopicPublisher) {
            ((TopicPublisher)prod).publish(msg);
        } 
        else {
            prod.send(msg);
        }
    }

    public static Message receive(MessageConsumer recvr, long timeoutMillis) 
    throws JMSException {
        // A negative timeout such as -1 becomes 0, which JMS treats as blocking until a message
        // arrives or the consumer is closed.
        if (timeoutMillis < 0)
            timeoutMillis = 0; // wait indefinitely
        // When a positive timeout elapses with no message, receive returns null, so callers must
        // check for it.
        return recvr.receive(timeoutMillis);
    }

    private static boolean _apDoNotTranslate;

    /**
     * These alias the package-wide managers, so every helper here formats text from the same
     * resources.
     */
    private static TextManager errors = Package.errors;
    private static TextManager texts = Package.texts;

    public static final String explain(String name, NamingException ex) {
        String explanation;
        // A missing binding gets a friendly text naming the entry; any other naming failure
        // reports the exception's toString.
        if (ex instanceof NameNotFoundException) {
            explanation = texts.getText("JmsUtils-msg", new Object[]{name});
        } 
        else {
            explanation = ex.toString();
        }

        return explanation;
    }

    public static final String explainType(String type, String name, String excMsg) {
        // The expected type, the name looked up and the cast failure message fill the template.
        return texts.getText("JmsUtils-msg2", 
                new Object[]{type, name, excMsg});
    }

    public static final TransportException lookupFactoryError(String cfName, String explanation) {
        // Factory and destination lookup failures both use code 15 and differ only in their
        // message template.
        return new TransportException(
                15, 0,
                errors.getText("JmsUtils-Transport-Exception3", new Object[]{cfName, explanation}));
    }

    public static final TransportException lookupDestinationError(String destName, String explanation) {
        return new TransportException(
                15, 0,
                errors.getText("JmsUtils-Transport-Exception4", new Object[]{destName, explanation}));

    }


    /**
     * builds the exception for a failed connect; security failures are
     * reported separately.
     */
    public static TransportException connectError(
            JmsEndpointConfig conf,
            JMSException ex) {
        // Security failures use code 11 and only the exception message; other connect failures use
        // code 4 with toString, which adds the exception class name.
        if (ex instanceof JMSSecurityException) {
            return new TransportException(
                    11, 0,
                    Package.errors.getText(
                            "JmsUtils-Transport-Exception5", 
                            new Object[]{conf.getFactoryName(), ex.getMessage()}));
        }
        else {
            return new TransportException(
                    4, 0, 
                    errors.getText("JmsUtils-Transport-Exception6", 
                    new Object[]{conf.getFactoryName(), ex.toString()}));
        }
    }

    /**
     * builds the exception for a failed disconnect.
     */
    public static TransportException disconnectError(
            JmsEndpointConfig conf,
            JMSException ex) {
        // Disconnect failures are reported with code 9 and name the factory from the
        // configuration.
        return new TransportException(
                9, 0, 
                errors.getText("JmsUtils-Transport-Exception7", 
                new Object[]{conf.getFactoryName(), ex.toString()}));
    }

}
