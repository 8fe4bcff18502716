/*
 * Describes a BusinessWorks engine as a container. initialize records the product name and the
 * engine version, then resolves the local host name. It then reads the first Connector in the
 * administrator domain's Tomcat server.xml to build either an HTTPS or an HTTP base address. When
 * that parse fails for any reason, an HTTP address on port 8000 of the local host is used instead.
 * The getters return the stored addresses, and getAdministratorUI prefers the secure one.
 */
package com.raldevik.container.impl.tibco.bw58;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.ContainerNotReadyException;
import com.raldevik.container.impl.BaseContainerInformation;
import com.tibco.pe.PEVersion;
import com.tibco.pe.core.Engine;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.NoInitialContextException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of container functions for BW 5.8 containers.
 */
public class BW58ContainerInformation extends BaseContainerInformation
		implements ContainerInformation {

	/**
	 * Lower-cased canonical host name, or "localhost" when the lookup fails; every base address
	 * built below uses it as the host.
	 */
	private String m_localMachineName;

	public BW58ContainerInformation() throws Exception {
		try {
			initialize();
		} catch (NoInitialContextException nice) {
			// A NoInitialContextException from initialize is wrapped in
			// ContainerNotReadyException, while other exceptions pass through unchanged.
			throw new ContainerNotReadyException("Bussiness Works Domain Is Not Ready", nice);
		}
	}
	
	protected void initialize() throws Exception {
		m_name = "BusinessWorks";
		m_version = PEVersion.getVersion(); 
		
		// Must run before setContainerAddress, which reads this field to build the URLs.
		m_localMachineName = getLocalMachineName();
		
		setContainerAddress();
		
		m_serverInfo = m_name + " " + m_version;
	}
	
	protected void setContainerAddress() {
		Properties prop = Engine.props;
		
		String tibco_home = prop.getProperty("tibco.env.TIB_HOME");
		String tibco_domain = prop.getProperty("TIBCO_DOMAIN_NAME");
		// For example, TIB_HOME "/opt/tibco" and domain "dev" give
		// "/opt/tibco/administrator/domain/dev/tomcat/conf/server.xml"; a missing property puts
		// the text "null" into the path, and the parse then fails.
		String parsedFile = tibco_home+"/administrator"+"/domain/"+tibco_domain+"/tomcat/conf/server.xml";
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}

		// The following code parses the Server port number from Tibco.
		try{
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(parsedFile);
			NodeList connectors = document.getElementsByTagName("Connector");
			// Only the first Connector counts; a file without one gives a null node, and the
			// resulting exception falls to the catch below like any parse or bad-port failure.
			Element node = (Element) connectors.item(0);
			
			// A scheme of exactly "https" fills only the SSL address; any other scheme, or none,
			// fills only the plain address.
			if (node.hasAttribute("scheme") && node.getAttribute("scheme").equals("https"))
				sslBaseAddressLocation = constructBaseAddressLocation(m_localMachineName, 
						 Integer.parseInt(node.getAttribute("port")), true);
			else
				baseAddressLocation = constructBaseAddressLocation(m_localMachineName, 
						 Integer.parseInt(node.getAttribute("port")), false);
		} catch (Exception e) {
			m_logger.log(Level.FINE, "Could not get get Bussiness Works port, use default port 8080");
		} 
		
		// Both are still null only when the parse above failed, so the fallback is a plain http
		// address on port 8000 of the local host.
		if( sslBaseAddressLocation == null && baseAddressLocation==null){
			baseAddressLocation = constructBaseAddressLocation(m_localMachineName, 
															  8000, false);	
		}
		
	}
	
	
	public String getVendor() {
		return "Tibco";
	}
	
	public String getBaseAddressLocation() {
		return baseAddressLocation;
	}
	
	/**
	 * Any exception from the lookup, including an unknown host, leaves the "localhost" default in
	 * place.
	 */
	private String getLocalMachineName() {
		String host = "localhost";
		try {
			host = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
		} catch (Exception ex) {
			// eat
		}
		return host;
	}
	 
	public String getSslBaseAddressLocation() {
		return sslBaseAddressLocation;
	}
	
	public List getAlternateAddresses() {
		// none defined
		return null;
	}
	
	/**
	 * Returns the base address itself with no console path appended, choosing the SSL one whenever
	 * it was built.
	 */
	public String getAdministratorUI() {
		
		if( sslBaseAddressLocation!= null)
			return sslBaseAddressLocation;
		else
			return baseAddressLocation;
	}
	 
	public List getListenAddressIps() {
		return null;
	}
}
