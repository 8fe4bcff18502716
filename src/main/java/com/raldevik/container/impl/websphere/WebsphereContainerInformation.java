/*
 * Resolves the local WebSphere server's HTTP base address from the port and host of one transport
 * entry in its server.xml. Both constructors call initialize, which takes cell, node and server
 * names from the admin service's local-server ObjectName. It builds the file path under the
 * configuration repository and queries the document with a namespace-aware XPath. Unlike
 * Websphere6ContainerInformation, any failure is logged and rethrown, so construction fails
 * instead of leaving the address unset.
 */
package com.raldevik.container.impl.websphere;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.UriCanonicalizer;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.NamespaceMap;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.XPathExpression;
import com.raldevik.util.xmlaccess.XPathExpressionFactory;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;

import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class WebsphereContainerInformation extends BaseContainerInformation implements ContainerInformation
{
	private static final String CELL_PROPERTY = "cell";

	private static final String NAME_PROPERTY = "name";

	private static final String NODE_PROPERTY = "node";

	private static final String CONFIG_DIR_SYSTEM_PROPERTY = "was.repository.root";

	/**
	 * Constructs a container information object with the specified server info
	 * string.
	 * 
	 * @param serverInfo
	 *            The server information string.
	 * @throws Exception
	 *             If a problem occurred while initializing the server
	 *             information for the container.
	 */
	public WebsphereContainerInformation(String serverInfo) throws Exception
	{
		// Parsing must happen before initialize, since it sets the inherited server info fields;
		// initialize itself never reads them.
		parserServerInfoString(serverInfo);

		initialize();
	}

	/**
	 * Constructs a container information object with the WebSphere system
	 * information automatically set.
	 * 
	 * @throws Exception
	 *             If a problem occurred while initializing the server
	 *             information for the container.
	 */
	public WebsphereContainerInformation() throws Exception
	{
		initialize();
	}

	protected void initialize() throws Exception
	{
		AdminService adminService = AdminServiceFactory.getAdminService();
		ObjectName localServer = adminService.getLocalServer();

		String cellName = localServer.getKeyProperty(CELL_PROPERTY);
		String nodeName = localServer.getKeyProperty(NODE_PROPERTY);
		String serverName = localServer.getKeyProperty(NAME_PROPERTY);
		String configDir = System.getProperty(CONFIG_DIR_SYSTEM_PROPERTY);
		//Fall back to the relative config directory when the property is not set
		if (configDir == null)
		{
			m_logger
					.warning("Could not find config directory from system property (" + CONFIG_DIR_SYSTEM_PROPERTY
							+ "), defaulting to config");
			configDir = "config";
		}
		// With configDir "config", cell c1, node n1 and server s1, this gives
		// config/cells/c1/nodes/n1/servers/s1 using the platform separator; server.xml is opened
		// inside it.
		String serverPath = configDir + File.separator + "cells" + File.separator + cellName + File.separator + "nodes"
				+ File.separator + nodeName + File.separator + "servers" + File.separator + serverName;
		FileInputStream serverConfigFileStream = null;
		try
		{
			serverConfigFileStream = new FileInputStream(serverPath + File.separator + "server.xml");
			
			// Parsed with the AP_INCREMENTAL feature, then wrapped again from the DOM so it can be
			// evaluated with XPath.
			Document doc = DocumentInstanceFactory.create(serverConfigFileStream, false, ParserFeatures.AP_INCREMENTAL).getDOM();
			DocumentInstance inst = DocumentInstanceFactory.create(doc, false);
			final String XMI_PREFIX = "xmi";
			final String PROCESS_PREFIX = "process";
			// The prefixes bound here must match those used in the query string, because the query
			// resolves xmi and process only through this map.
			NamespaceMap nm = new NamespaceMap();
			nm.add(XMI_PREFIX, "http://www.omg.org/XMI");
			nm.add(PROCESS_PREFIX, "http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi");
			// Selects the address element of the transport with id HTTPTransport_1 inside the
			// WebContainer_1 component of ApplicationServer_1.
			XPathExpression portQuery = XPathExpressionFactory.create("//" + PROCESS_PREFIX + ":Server/components[@"
					+ XMI_PREFIX + ":id='ApplicationServer_1']/components[@" + XMI_PREFIX + ":id='WebContainer_1']/transports[@"
					+ XMI_PREFIX + ":id='HTTPTransport_1']/" + "address", nm);
			NodeIterator iter = inst.evaluate(portQuery).asNodeSet();
			// Only the first match is used; if nothing matches, the node is null and the next line
			// throws, which is caught and rethrown below.
			Node defaultHostNode = iter.nextNode();
			// A missing port or host attribute, or a non-numeric port, also throws and aborts
			// initialization.
			String portValue = defaultHostNode.getAttributes().getNamedItem("port").getNodeValue();
			//Port number
			int listenPort = Integer.parseInt(portValue);
			//host being listened to
			String hostValue = defaultHostNode.getAttributes().getNamedItem("host").getNodeValue();
			String defaultHost = UriCanonicalizer.hostToFQN("localhost");
			// A host of "*" is replaced by the fully qualified name of localhost; a blank or null
			// host gets the same fallback on the next line.
			String listenAddress = "*".equals(hostValue) ? defaultHost : hostValue;
			
			if (listenAddress == null || "".equals(listenAddress.trim())) { listenAddress = defaultHost; }
			
			// Only the plain HTTP address is set; no secure or alternate address is derived here.
			baseAddressLocation = constructBaseAddressLocation(listenAddress, listenPort, false);
			m_logger.info(this.toString());
		}
		catch (Throwable e)
		{
			if (m_logger.isLoggable(Level.INFO))
			{
				m_logger.log(Level.INFO, "Error in getting port for Profile Directory :: " + configDir + " :: Cell :: " + cellName
						+ " :: Node :: " + nodeName + " :: Server :: " + serverName, e);
			}
			// Rethrown after logging, so both constructors pass the failure to their caller.
			throw e;
		}
		finally
		{
			// Close failures are only logged, so they do not replace an exception already being
			// thrown.
			try
			{
				if (serverConfigFileStream != null)
					serverConfigFileStream.close();
			}
			catch (Throwable e)
			{
				if (m_logger.isLoggable(Level.INFO))
				{
					m_logger.log(Level.INFO, "Error closing the server configuration file stream, directory :: " + configDir + " :: Cell :: " + cellName
							+ " :: Node :: " + nodeName + " :: Server :: " + serverName, e);
				}
			}
		}
	}

	public String getVendor()
	{
		return "IBM";
	}

}
