/*
 * Describes a WebLogic server as a container by reading its runtime JMX MBeans. initialize looks
 * up the MBeanServerConnection through JNDI and takes the ServerRuntime and DomainConfiguration
 * MBeans from the RuntimeService MBean. It then fills three groups of state in order: admin-server
 * details and names, then domain and cluster details with the server's listen IPs, then the HTTP
 * and HTTPS base addresses built from the first of those IPs. A connection or RuntimeService
 * failure surfaces as ContainerNotReadyException, while a failure in the domain step is only
 * logged. getAdministratorUI can refetch admin details lazily when they are missing.
 */
package com.raldevik.container.impl.weblogic9;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.ContainerNotReadyException;
import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.StackTrace;
import com.raldevik.util.StringUtil;
import com.raldevik.util.UriCanonicalizer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

/**
 * 
 * WebLogic 9 container functions implementation.
 * 
 */
public class Weblogic9ContainerInformation extends BaseContainerInformation 
	implements ContainerInformation{
	
    // The property mbeans that we will get
    private static final String SERVER_RUNTIME = "ServerRuntime";
    /**
     * Attribute names read from the RuntimeService MBean by getServerMBean; each attribute holds
     * the ObjectName of the matching MBean.
     */
    private static final String DOMAIN_CONFIG = "DomainConfiguration";   
	
    protected boolean adminServerSecure = false;
	/**
	 * Stays -1 until populateAdminInfo reads AdminServerListenPort.
	 */
	protected int adminServerPort = -1;
	protected String adminServerHost = null;
	
	/**
	 * True only when the runtime reports AdminServer and the domain's AdminServerName equals
	 * localServerName.
	 */
	protected boolean isAdminServer = false;
	
	protected String clusterHost;
	/**
	 * Both cluster ports stay -1 unless the first cluster has a non-empty FrontendHost.
	 */
	protected int clusterPort = -1;
	protected int clusterSslPort = -1;
	protected boolean isCluster;
	
	/**
	 * Read first in initialize, because both the admin check and the search for this server's
	 * config MBean compare against it.
	 */
	protected String localServerName = null;
	protected String appServerDomainName = null;
	
	public Weblogic9ContainerInformation(String serverInfo) throws Exception {
		// Runs before initialize; initialize fills name, version and serverInfo only where they
		// are still null, so any value set here is kept.
		parserServerInfoString(serverInfo);

		
		initialize();
	}
	
	public Weblogic9ContainerInformation() throws Exception{
		
		try {
			initialize();	
		} catch (NoInitialContextException nice) {
			throw new ContainerNotReadyException("Weblogic Container Not Ready", nice);
		}
	}
	
	protected void initialize() throws Exception {
		
		// Throws ContainerNotReadyException if no connection is found, or if either MBean lookup
		// fails, so nothing below runs in that case.
		MBeanServerConnection mbServerConn = getMBeanServerConnection();
		ObjectName serverMBean = getServerMBean(mbServerConn, SERVER_RUNTIME);
		ObjectName domainMBean = getServerMBean(mbServerConn, DOMAIN_CONFIG);
		boolean emptyListenAddr = false;
		
		// initialize running server information
		
		if (serverMBean!=null){
			// Set before populateAdminInfo, which compares the domain's AdminServerName against
			// it.
			localServerName = (String) mbServerConn.getAttribute(serverMBean, "Name");
			populateAdminInfo(mbServerConn,serverMBean,domainMBean);
		 
			if (m_name == null) {
				m_name = "Weblogic";
			}

			if (m_version == null) {
				m_version = (String) mbServerConn.getAttribute(serverMBean, "WeblogicVersion");
				
				// The version string fetched from the server is parsed the same way as a
				// serverInfo passed to the constructor.
				parserServerInfoString(m_version);
			}

			if (m_serverInfo == null) {
				m_serverInfo = ( m_name + " " + m_version);
			}
		}
		
		// initialize app server(domain) information
		
		try {
			if (domainMBean!=null){
				appServerDomainName = (String)mbServerConn.getAttribute(domainMBean,"Name");

				// Cluster errors are logged inside populateClusterInfo, so the listen-address
				// steps below still run.
				populateClusterInfo(mbServerConn,domainMBean);
				
				ObjectName[] serverConfigMBeans =
					(ObjectName[]) mbServerConn.getAttribute(domainMBean, "Servers");

				// Selects this server's entry among the domain's server configurations by its Name
				// key, giving null when no entry matches.
				ObjectName ourServerCfg =
					findMBeanNamed(serverConfigMBeans, localServerName);
				
				String listenAddressStr = (String) mbServerConn.getAttribute(ourServerCfg,"ListenAddress");
				// True when the configured ListenAddress is empty; passed on so the base addresses
				// use "localhost" as their host.
				emptyListenAddr = parseListenAddressIPs(listenAddressStr);
			}
		} 
		catch (Exception ex) {
			// Any failure in the domain step, including a missing server entry, is only logged,
			// and the address step below still runs with whatever IPs were gathered.
			m_logger.warning("Unable to determine app server domain name using Domain Config MBean ! Exception - " 
							+ StackTrace.getStackTrace(ex));
		}
		
		if (serverMBean!=null){
			// Runs last because getListenAddress reads the IPs that parseListenAddressIPs added
			// above.
			populateAddressInfo(mbServerConn,serverMBean,emptyListenAddr);
		}
		
		m_logger.fine(toString());
	}
	
	/**
	 * Linear search by the Name key property that returns the first match; the array must be
	 * non-null.
	 */
	public static ObjectName findMBeanNamed(ObjectName[] mbeans, String name) {
	    for (int i = 0; i < mbeans.length; i++) {
	      if (mbeans[i].getKeyProperty("Name").equals(name))  return mbeans[i];
	    }
	    return null;
	}
	
	private String getListenAddress(MBeanServerConnection mbServerConn, 
									ObjectName serverMBean,
									boolean https/*including sslflag*/,
									boolean emptyListenAddr)throws MBeanException, 
												InstanceNotFoundException, 
												ReflectionException, 
												IOException, 
												URISyntaxException, 
												AttributeNotFoundException {

			String baseAddress;
			String listenAddress;
			// Uses the first gathered IP unless the listen address was empty or no IP was found,
			// in which case the host is "localhost".
			if (emptyListenAddr || listenAddressIPs.size()==0)
				listenAddress = "localhost";
			else
				listenAddress = (String) listenAddressIPs.get(0);
			
			// The same method serves both schemes, choosing which port attribute to read from the
			// https flag.
			String sslListenPortChecker = https?"SSLListenPort":"ListenPort";
			
			
			Integer listenPortInstance = (Integer) mbServerConn.getAttribute(serverMBean,sslListenPortChecker);
			int listenPort = listenPortInstance.intValue();
			
			// Brackets an IPv6 literal so the host and port stay separable in the URL, for example
			// "fe80::1" with port 7001 becomes "[fe80::1]:7001".
			if (UriCanonicalizer.isHostIpV6Pattern(listenAddress) && !listenAddress.startsWith("[")) {
				listenAddress = "[" + listenAddress + "]";
			}
			
			baseAddress = constructBaseAddressLocation(listenAddress,listenPort,https);
            // Canonicalizing afterwards lets a "localhost" host be rewritten by UriCanonicalizer.
            baseAddress = UriCanonicalizer.canonicalize(baseAddress);
		    return baseAddress;
	}
	
	private void populateAddressInfo(MBeanServerConnection mbServerConn,
									ObjectName serverMBean,
									boolean emptyListenAddr) 
									throws MBeanException, AttributeNotFoundException, 
										   InstanceNotFoundException, ReflectionException, 
										   IOException, URISyntaxException{
		// A null from either flag attribute counts as disabled; if both are disabled, neither base
		// address is set.
		Boolean lpe = (Boolean) mbServerConn.getAttribute(serverMBean, "ListenPortEnabled");
		Boolean slpe = (Boolean) mbServerConn.getAttribute(serverMBean, "SSLListenPortEnabled");
		
		boolean listenPortEnabled = (lpe!=null) && lpe.booleanValue();
		boolean sslListenPortEnabled = (slpe!=null) && slpe.booleanValue();
		
		if (listenPortEnabled){
			baseAddressLocation =  getListenAddress(mbServerConn,serverMBean,false,emptyListenAddr);
		}
		
		if(sslListenPortEnabled){
			sslBaseAddressLocation = getListenAddress(mbServerConn,serverMBean,true,emptyListenAddr);
		}
	}
	
			
	/**
	 * Fetches a fresh connection and MBeans and refills the admin fields; any error is logged and
	 * swallowed, so the fields keep their previous values.
	 */
	public void populateAdminInfo(){
 		try {
 			
 			MBeanServerConnection mbServerConn = getMBeanServerConnection();
 			ObjectName serverMBean = getServerMBean(mbServerConn, SERVER_RUNTIME);
 			ObjectName domainMBean = getServerMBean(mbServerConn, DOMAIN_CONFIG);
 			if (serverMBean!=null){
 				populateAdminInfo(mbServerConn,serverMBean,domainMBean);
 			} 			
 		} catch (Exception e) {
 			m_logger.warning("Error populating admin server info: " + StackTrace.getStackTrace(e));
 			
 		}
	}
	
	/**
	 * Get administration server information
	 * @param mbServerConn
	 * @param serverMBean
	 * @param domainMBean
	 * @throws MBeanException
	 * @throws AttributeNotFoundException
	 * @throws InstanceNotFoundException
	 * @throws ReflectionException
	 * @throws IOException
	 */
	protected void populateAdminInfo(MBeanServerConnection mbServerConn,
							   		ObjectName serverMBean, 
							   		ObjectName domainMBean) 
								   throws MBeanException, AttributeNotFoundException, 
								   			InstanceNotFoundException, ReflectionException, 
								   			IOException {
		
		// A RuntimeErrorException from any attribute read is ignored, and fields assigned before
		// the failing read keep their new values.
		try {
			 
			Boolean adminServerSecureBoolean = (Boolean)mbServerConn.getAttribute(serverMBean,"AdminServerListenPortSecure");
			adminServerSecure = (adminServerSecureBoolean!=null) && adminServerSecureBoolean.booleanValue();
			adminServerHost = (String)mbServerConn.getAttribute(serverMBean, "AdminServerHost");
			
			Integer adminPortInstance = (Integer) mbServerConn.getAttribute(serverMBean,"AdminServerListenPort");
			adminServerPort = adminPortInstance.intValue();

			Boolean adminServer = (Boolean) mbServerConn.getAttribute(serverMBean,"AdminServer");
			// The name check needs both the AdminServer flag and the domain MBean; otherwise
			// isAdminServer keeps its previous value.
			if (adminServer!=null && adminServer.booleanValue()){

				if (domainMBean!=null){
					String adminServerName =  (String)mbServerConn.getAttribute(domainMBean, "AdminServerName");
					isAdminServer = adminServerName.equals(localServerName);
				}
			}
		} catch (RuntimeErrorException x){
			// ignored
		}
	}
	
	protected void populateClusterInfo(MBeanServerConnection mbServerConn, ObjectName domainMBean){
		try{
			// Only the first cluster is examined; a null or empty array leaves isCluster false.
			ObjectName[] clusters = (ObjectName[])mbServerConn.getAttribute(domainMBean, "Clusters");
			isCluster = ((clusters != null) && (clusters.length > 0));
			if (isCluster){
				String feHost =(String) mbServerConn.getAttribute(clusters[0],"FrontendHost");
				if (feHost != null && !feHost.equalsIgnoreCase("")){
					// A leading slash is dropped, so "/fehost" is stored as "fehost".
					if (feHost.startsWith("/"))feHost = feHost.substring(1);
					clusterHost=feHost;
					clusterPort =((Integer) mbServerConn.getAttribute(clusters[0],"FrontendHTTPPort")).intValue();
					clusterSslPort =((Integer) mbServerConn.getAttribute(clusters[0],"FrontendHTTPSPort")).intValue();
				}
			}

		} catch (Exception e) {
			// Fields set before the failure, such as isCluster, are kept.
			m_logger.log(Level.WARNING,"Could not determine cluster status: " + e.getClass().getName() + "::" + e.getMessage());
		}
	}
	
	/**
	 * Adds to listenAddressIPs rather than replacing its contents; an IP literal is added only
	 * once, while a host name is resolved into both this list and listenAddressStringIPs.
	 */
	protected boolean parseListenAddressIPs(String listenAddressStr){
		// An empty listen address means all IP addresses of this machine;
		// returns true in that case.
		if (StringUtil.isEmpty(listenAddressStr)){
			addAllIPAddrsForMachine(listenAddressIPs);
			return true;
		} else if (UriCanonicalizer.isHostIpPattern(listenAddressStr)){
			if (!listenAddressIPs.contains(listenAddressStr)){
				listenAddressIPs.add(listenAddressStr);
			}
		} else {
			addAllIPAddrsForHost(listenAddressStr,listenAddressIPs); 
			addAllStringIPAddrsSForHost(listenAddressStr,listenAddressStringIPs);
		}
		
		return false;
	}
	
	/**
	 * Get MBeanServerConnection of application server
	 * @return
	 * @throws Exception
	 */
	protected MBeanServerConnection getMBeanServerConnection() throws Exception {

		MBeanServerConnection mBeanServerConnection=null;
		
		// In a weblogic server, we should be able to resolve the MBeanServerConnection
		// in the JNDI context.  Sometimes it is java:comp/env/jmx/runtime and sometimes
		// it is java:comp/jmx/runtime
		InitialContext ctx = new InitialContext();
		
		// Tries java:comp/env/jmx/runtime first and tries java:comp/jmx/runtime only when that
		// lookup throws a NamingException; a failure of the second lookup is logged at FINER and
		// leaves the result null.
		try {
			mBeanServerConnection = (MBeanServerConnection)(ctx.lookup("java:comp/env/jmx/runtime"));
			if (mBeanServerConnection!=null && m_logger.isLoggable(Level.FINER)){
				m_logger.log(Level.FINER,"Looked up MBeanServerConnection from 'java:comp/env/jmx/runtime'");
			}
		} catch (NamingException e){
			try {
				mBeanServerConnection = (MBeanServerConnection)(ctx.lookup("java:comp/jmx/runtime"));
				if (mBeanServerConnection!=null && m_logger.isLoggable(Level.FINER)){
					m_logger.log(Level.FINER,"Looked up MBeanServerConnection from 'java:comp/jmx/runtime'");
				}
			} catch (Exception ee){
				if (m_logger.isLoggable(Level.FINER)){
					m_logger.log(Level.FINER,"Failed to look up MBeanServerConnection from 'java:comp/jmx/runtime'",ee);
				}
			}					
		} 
		
		// A null result is turned into ContainerNotReadyException, so callers never get a null
		// connection back.
		if (mBeanServerConnection==null){
			if (m_logger.isLoggable(Level.FINE)){
				m_logger.log(Level.FINE,"No MBeanServerConnection could be looked up - returning null value");
			}
			
			throw new ContainerNotReadyException("No MBeanServerConnection could be looked up - returning null value");
		}
		
		return mBeanServerConnection;
	}
	
	/**
	 * Get the MBeans of the application server.
	 * @param mBeanServerConnection
	 * @param mbeanType
	 * @return
	 * @throws Exception
	 */
	protected ObjectName getServerMBean(MBeanServerConnection mBeanServerConnection,String mbeanType) throws Exception {
		try {
			// The RuntimeService MBean exposes ServerRuntime and DomainConfiguration as attributes
			// that each hold an ObjectName; a null value is logged at FINER and returned to the
			// caller.
			ObjectName rs = new ObjectName("com.bea:Name=RuntimeService" +",Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			ObjectName ret = (ObjectName) mBeanServerConnection.getAttribute(rs, mbeanType);
			
			if (ret==null&&m_logger.isLoggable(Level.FINER)){
				m_logger.log(Level.FINER,"MBeanServerConnection attribute value for type "+mbeanType+" is null");
			}
			
			return ret;
		} catch (Exception ee){
			if (m_logger.isLoggable(Level.FINER)){
				m_logger.log(Level.FINER,"Failed getting the MBeanServerConnection attribute value for type "+mbeanType,ee);
			}
			
			// Every lookup failure is reported as "not ready", so the no-argument constructor and
			// populateAdminInfo() treat it like a missing connection.
			throw new ContainerNotReadyException("Failed getting the MBeanServerConnection attribute value for type "+mbeanType,ee);
		}
	}
	
    /**
     * @return Returns the isAdminServer.
     */
    public boolean isAdminServer() {
        return isAdminServer;
    }
    
    /**
     * @return whether this is a Managed server...
     */
    public boolean isManagedServer() {
        return !isAdminServer;
    }

	/**
	 * @return Returns the localServerName.
	 */
	public String getLocalServerName() {
		return localServerName;
	}

	/**
	 * @return Returns the domainName.
	 */
	public String getAppServerDomainName() {
		return appServerDomainName;
	}
	
    /**
     * @return Returns the adminServerPort.
     */
    public int getAdminServerPort() {
        return adminServerPort;
    }
    /**
     * @return Returns the adminServerHost.
     */
    public String getAdminServerHost() {
        return adminServerHost;
    }

    /**
     * @return Returns the adminServerSecure.
     */
    public boolean isAdminServerSecure() {
        return adminServerSecure;
    }
    
	/**
	 * @return Returns the cluster host. 
	 */
	public String getClusterHost(){
		return clusterHost;
	}
	
	/**
	 * @return Returns the cluster HTTP port (-1 if not set).
	 */
	public int getClusterPort(){
		return clusterPort;
	}
	
	/**
	 * @return Returns the cluster SSL port (-1 if not set).
	 */
	public int getClusterSslPort(){
		return clusterSslPort;
	}
	
	/**
	 * @return Returns true if this Container is part of a Multi-Server Cluster.
	 */
	public boolean isCluster(){
		return isCluster;
	}

	/**
	 * Returns the vendor of this type of container.
	 */
	 public String getVendor() {
		return "Oracle";
	}
	 
	 /**
	 * Returns a URL to the admininistrative user interface for this container
	 * type (i.e. the Weblogic console).
	 */
	public String getAdministratorUI() {
		if(adminServerHost == null)
			populateAdminInfo();
		
		String scheme = "http://";
		if (adminServerSecure)
			scheme = "https://";

		return scheme + adminServerHost + ":" + adminServerPort + "/console";
	} 
	
	
	public String toString(){
		
		 // Extends the base description with the admin, cluster, domain and listen-IP fields;
		 // initialize logs this at FINE.
		 StringBuffer sb = new StringBuffer( super.toString() );
		 
		 sb.append("isAdminServer=").append(isAdminServer).append(",");
		 sb.append("admin address=").append(adminServerHost).append(":").append(adminServerPort).append(",");
		 sb.append("isCluster=").append(isCluster).append(",");
		 sb.append("cluster address=").append(clusterHost).append(":").append(clusterPort).append(",");
		 sb.append("Domain Name=").append(appServerDomainName).append(",");
		 sb.append("Server Name=").append(localServerName).append(",");
		 sb.append("Listen Address IP=").append(StringUtil.makeString(listenAddressIPs,", "));

		 return sb.toString();
	}
}
