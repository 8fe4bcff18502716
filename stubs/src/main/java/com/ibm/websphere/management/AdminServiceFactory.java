// Stand-in for com.ibm.websphere.management.AdminServiceFactory (IBM WebSphere's admin API, not on Maven Central): only getAdminService.
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Gives the admin service of this server: the local server is the Server MBean
 * (WebSphere:type=Server,...) that the server registered in the JVM's MBean server.
 */
public class AdminServiceFactory {

    public static AdminService getAdminService() {
        return new AdminService() {
            public ObjectName getLocalServer() {
                try {
                    Iterator servers = ManagementFactory.getPlatformMBeanServer()
                            .queryNames(new ObjectName("WebSphere:type=Server,*"), null).iterator();
                    return servers.hasNext() ? (ObjectName) servers.next() : null;
                } catch (MalformedObjectNameException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
