/*
 * Sends, receives and discards text messages on a JMS queue found through WebLogic's JNDI context
 * at a given provider URL. Each static method repeats the same steps: look up the factory and
 * queue, open a connection and session, do its work, then close the connection in finally. Nothing
 * is kept between calls, so they can run in any order.
 */
package com.raldevik.util;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

/* class SimpleJmsClient ---------------------------------------------------
 * This class provides static methods to send requests to and receive
 * responses from JMS queues.
*/
public class SimpleJmsClient {

	public static void sendRequest(
		String adminUrl,
		String qName,
		String qConnectionFactoryName,
		String envelope
		) throws Exception {

		QueueConnection qConnect = null;

		try {
			// get queue connection factory and queue from jndi context....

			Hashtable ht = new Hashtable();
			// Both lookup names are resolved in the JNDI tree at adminUrl, so a wrong name fails
			// here with a naming exception before any connection opens.
			ht.put (Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
			ht.put(Context.PROVIDER_URL, adminUrl );
			Context jndiContext = new InitialContext(ht);
			QueueConnectionFactory qConnectionFactory = (QueueConnectionFactory) jndiContext.lookup (qConnectionFactoryName);
			Queue q = (Queue) jndiContext.lookup (qName);

			qConnect = qConnectionFactory.createQueueConnection();
			// false makes the session non-transacted, so with AUTO_ACKNOWLEDGE a received message
			// is acknowledged when receive returns.
			QueueSession qSession = (qConnect.createQueueSession (false, QueueSession.AUTO_ACKNOWLEDGE));
			QueueSender qSender = qSession.createSender(q);
			TextMessage message = qSession.createTextMessage();
			message.setText(envelope);
			qSender.send(message);
		} finally {

			// Closing the connection also closes the session and sender made from it; a
			// JMSException from close is swallowed so it cannot replace the try block's outcome.
			if (qConnect != null) {
				try {
					qConnect.close();
				} catch (JMSException e) {
				}
			}
		}
	}

	public static String receiveResponse(
		String adminUrl,
		String qName,
		String qConnectionFactoryName
		) throws Exception {

		QueueConnection qConnect = null;

		String ret = null;

		try {

			// get queue connection factory and queue from jndi context....

			Hashtable ht = new Hashtable();
			ht.put (Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
			ht.put(Context.PROVIDER_URL, adminUrl );
			Context jndiContext = new InitialContext(ht);

			QueueConnectionFactory qConnectionFactory = (QueueConnectionFactory) jndiContext.lookup (qConnectionFactoryName);
			Queue q = (Queue) jndiContext.lookup (qName);

			qConnect = qConnectionFactory.createQueueConnection();
			QueueSession qSession = (qConnect.createQueueSession (false, QueueSession.AUTO_ACKNOWLEDGE));
			QueueReceiver qReceiver = qSession.createReceiver(q);
			// start must precede receive, since a stopped connection delivers nothing and receive
			// would just wait out its timeout.
			qConnect.start();
			// Waits at most 5 * 1000 = 5000 ms; on timeout message is null and null is returned,
			// while a non-text message makes the cast throw ClassCastException.
			TextMessage message = (TextMessage)qReceiver.receive(5 * 1000);
			if (message != null) {
				ret = message.getText();
			}
				return ret;
		} finally {
			if (qConnect != null) {
				try {
					qConnect.close();
				} catch (JMSException e) {
				}
			}
		}
	}

	public static void drainQueue(
		String adminUrl,
		String qName,
		String qConnectionFactoryName
		) throws Exception {

		QueueConnection qConnect = null;

		try {
			// get queue connection factory and queue from jndi context....

			Hashtable ht = new Hashtable();
			ht.put (Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
			ht.put(Context.PROVIDER_URL, adminUrl );
			Context jndiContext = new InitialContext(ht);
			QueueConnectionFactory qConnectionFactory = (QueueConnectionFactory) jndiContext.lookup (qConnectionFactoryName);
			Queue q = (Queue) jndiContext.lookup (qName);

			qConnect = qConnectionFactory.createQueueConnection();
			QueueSession qSession = (qConnect.createQueueSession (false, QueueSession.AUTO_ACKNOWLEDGE));
			QueueReceiver qReceiver = qSession.createReceiver(q);
			// receiveNoWait returns null once no message is immediately available, ending the
			// empty loop; each message taken is acknowledged and discarded.
			qConnect.start();
			while (qReceiver.receiveNoWait() != null);
		} finally {

			if (qConnect != null) {
				try {
					qConnect.close();
				} catch (JMSException e) {
				}
			}
		}
	}
}
