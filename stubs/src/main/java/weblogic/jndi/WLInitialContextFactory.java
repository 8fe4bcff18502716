// Stand-in for weblogic.jndi.WLInitialContextFactory (WebLogic's JNDI client factory, not on Maven Central): hands on to ActiveMQ's JNDI context.
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Builds the JNDI context through org.apache.activemq.jndi.ActiveMQInitialContextFactory,
 * with the same environment (java.naming.provider.url is the broker URL). As WebLogic gives
 * synchronous receivers no prefetch, the queue prefetch is 0 unless the caller gave one.
 */
public class WLInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable env) throws NamingException {
		try {
			InitialContextFactory f = (InitialContextFactory) Class.forName(
					"org.apache.activemq.jndi.ActiveMQInitialContextFactory").getDeclaredConstructor().newInstance();
			Hashtable handedOn = new Hashtable(env);
			handedOn.putIfAbsent("prefetchPolicy.queuePrefetch", "0");
			return f.getInitialContext(handedOn);
		} catch (ReflectiveOperationException e) {
			NamingException ne = new NamingException(e.toString());
			ne.setRootCause(e);
			throw ne;
		}
	}
}
