// Stand-in for org.jboss.ejb3.proxy.impl.remoting.ProxyRemotingUtils (JBoss AS 6 EJB3 proxy, not on Maven Central): only getClientBinding.
package org.jboss.ejb3.proxy.impl.remoting;

import javax.management.JMException;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.remoting.InvokerLocator;

/**
 * Gives the client binding of the EJB3 remoting connector bean
 * (org.jboss.ejb3.RemotingConnector), which JBoss AS exposes in its MBean server as
 * jboss.remoting:type=Connector,name=DefaultEjb3Connector,handler=ejb3.
 */
public class ProxyRemotingUtils {

    public static String getClientBinding(String remotingConnectorBeanName) {
        try {
            InvokerLocator locator = (InvokerLocator) MBeanServerLocator.locateJBoss().getAttribute(
                    new ObjectName("jboss.remoting:type=Connector,name=DefaultEjb3Connector,handler=ejb3"), "Locator");
            return locator.getLocatorURI();
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }
}
