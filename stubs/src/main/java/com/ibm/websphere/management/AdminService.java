// Stand-in for com.ibm.websphere.management.AdminService (IBM WebSphere's admin API, not on Maven Central): only getLocalServer.
package com.ibm.websphere.management;

import javax.management.ObjectName;

/**
 * The admin service of the WebSphere server this code runs in.
 */
public interface AdminService {

    /**
     * @return the name of the Server MBean of this server (keys cell, node, name, version).
     */
    ObjectName getLocalServer();
}
