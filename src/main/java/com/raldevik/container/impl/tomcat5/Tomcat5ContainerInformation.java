package com.raldevik.container.impl.tomcat5;

import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.PlatformObjectUtil;
import com.raldevik.util.UriCanonicalizer;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.Query;

/**
 * Tomcat5 container functions implementation.
 */
public class Tomcat5ContainerInformation extends BaseContainerInformation {
	
	public Tomcat5ContainerInformation(String serverInfo) throws Exception {
		parserServerInfoString(serverInfo);
		initialize();
	}

	public Tomcat5ContainerInformation() throws Exception {
		initialize();
	}

	
	public String getAdministratorUI() {
		String baseAddr;
		
		if(isOnlySSLEnabled())
		    baseAddr = getSslBaseAddressLocation();
		else
			baseAddr = getBaseAddressLocation();

		return  baseAddr + "manager/html";		   // root context in Tomcat is "manager"
	}
    
    /**
     * Fills listenAddressIPs and the HTTP/HTTPS base addresses from the first MBeanServer in this
     * JVM. A missing Catalina engine MBean means 'localhost' is used as the host.
     */
    protected void initialize() throws Exception {

    	// Query and get a list of all the MBeanServers
        List mbsList = MBeanServerFactory.findMBeanServer(null);

        // Log a warning if it appears that there are no MBeanServers
        if (mbsList.size() == 0) {
        	m_logger.warning("Unable to find MBean Server, so we cannot"
        			+ "determine the address of this server.");
        	// Returning here leaves both base addresses null and listenAddressIPs untouched.
        	return;
        }

        // Log a warning if it appears that there are multiple MBeanServers
        if (mbsList.size() > 1) {
        	m_logger.warning("Found more than one MBean Server, using the first"
        			+ " one in the list.");
        }

        // Use the first MBeanServer in the list (there should be just one)
        MBeanServer mbs = (MBeanServer) mbsList.get(0);

        // This is the default Tomcat5 hostname, which will be used as a default
        // if we cannot get the actual host name by calling into the MBeanServer
        String hostName = "localhost";
 
        // Construct Catalina's MBean name
        ObjectName engineName = new ObjectName("Catalina:type=Engine");

        // Check if the MBeanServer knows about Catalina's MBean
        if (mbs.isRegistered(engineName)) {
        	// If it does, get the value of the "defaultHost" attribute, 
        	// which will contain either 'localhost' or a fully qualified
        	// host name
        	hostName = (String) mbs.getAttribute(engineName, "defaultHost");
        } else {
        	// If the Catalina's MBean is not registered with the MBeanServer
        	// log a warning and use the default hostname that is already set.
        	m_logger.warning("Unable to find MBean for Catalina Engine.  Using " +
        					 "default hostname of 'localhost'");
        }

        // If the hostName that we got looks like a loopback address, such as 
        // 'localhost' or '127.0.0.1', then use all the local IP addresses
        // of this machine.
        if (UriCanonicalizer.isLocalHost(hostName)) {
            listenAddressIPs.addAll(PlatformObjectUtil.getAllLocalIPAddresses());
        } 
        // If the hostName looks like an IP address, use it as is.
        else if (UriCanonicalizer.isHostIpPattern(hostName)) {
            listenAddressIPs.add(hostName);
        }
 
        // If the hostName does not look like an IP address, then get the
        // IP address for the hostname. Add all the non-loopback addresses
        // to the local list so that this container address can be compared
        // with other container addresses.
        else {
        	// An unresolvable name throws UnknownHostException out of initialize and the
        	// constructor. A name that resolves only to loopback adds nothing to the list.
        	InetAddress[] addrs = InetAddress.getAllByName(hostName);
        	for (int i = 0; i < addrs.length; i++) {
        		if (!addrs[i].isLoopbackAddress()) {
            		listenAddressIPs.add(addrs[i].getHostAddress());
        		}
        	}
        }
       
        // Query the MBeanServer for all the connectors that support HTTP,
        // and use the first one in the list
        Set names = mbs.queryNames(null, 
        	Query.and(Query.match(Query.attr("scheme"), Query.value("http")), 
        			  Query.anySubString(Query.attr("protocol"), 
        					  				Query.value("HTTP"))));
        // If we got any connectors from the MBeanServer
        if (names.size() > 0) {
        	// The the first connector
        	ObjectName connName = (ObjectName) names.toArray()[0];
        	// Get the port number that the connector listens on
        	int listenPort = ((Integer)(mbs.getAttribute(connName, "port"))).intValue();
        	// Construct the baseAddressLocation from the hostName and listenPort 
        	baseAddressLocation = constructBaseAddressLocation(hostName, listenPort, false);
        	
        	//If the hostName is a loopback address, convert it to real hostName
        	//using UriCanonicalizer. For example if the baseAddressLocationis
        	//set to http://localhost:8080/ it will be converted to 
        	//http://localhostname.domain:8080 
            if (UriCanonicalizer.isLocalHost(hostName)) {
                baseAddressLocation = UriCanonicalizer.canonicalize(baseAddressLocation);
            } 
        } 
        // Query the MBeanServer for all the connectors that support HTTPS,
        // and use the first one in the list to construct the
        // sslBaseAddressLocation
        names = mbs.queryNames(null, 
                Query.and(Query.match(Query.attr("scheme"), Query.value("https")), 
                		  Query.anySubString(Query.attr("protocol"), 
                				   			 Query.value("HTTP"))));
        // If we got any connectors from the MBeanServer
        if (names.size() > 0) {
        	// The the first connector
        	ObjectName connName = (ObjectName) names.toArray()[0];
        	// Get the port number that the connector listens on. Store this in 
        	// a separate int vs. overwriting the port in baseAddressLocation so
        	// if this call throws an exception, the baseAddressLocation is still set
        	int sslListenPort = ((Integer)(mbs.getAttribute(connName, "port"))).intValue();
        	// Construct the sslBaseAddressLocation from the hostName and listenPort 
        	sslBaseAddressLocation = constructBaseAddressLocation(hostName, sslListenPort, true);
        	
        	//If the hostName is a loopback address, convert it to real hostName
        	//using UriCanonicalizer. For example if the sslBaseAddressLocation is
        	//set to https://localhost:8080/ it will be converted to 
        	//https://localhostname.domain:8080 
            if (UriCanonicalizer.isLocalHost(hostName)) {
                sslBaseAddressLocation = UriCanonicalizer.canonicalize(sslBaseAddressLocation);
            } 
        } 

        // If neither an HTTP or HTTPS connectors were registered with the
        // MBeanServer, then set the container's base address locations using 
        // the defaults
        if (baseAddressLocation == null && sslBaseAddressLocation == null) {
        	// Used only when neither query matched. The port is 8080 and listenAddressIPs is not
        	// changed.
        	baseAddressLocation = constructBaseAddressLocation(hostName, 8080, false);
        	//If the hostName is a loopback address, convert it to real hostName
        	//using UriCanonicalizer. For example if the baseAddressLocation is
        	//set to http://localhost:8080/ it will be converted to 
        	//http://localhostname.domain:8080 
            if (UriCanonicalizer.isLocalHost(hostName)) {
                baseAddressLocation = UriCanonicalizer.canonicalize(baseAddressLocation);
            } 
        }
    }

    
    public String getVendor() {
        return "Apache";
    }
}
