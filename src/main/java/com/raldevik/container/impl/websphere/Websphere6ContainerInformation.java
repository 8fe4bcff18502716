/*
 * Reads the local WebSphere server's identity from the admin service's local-server ObjectName.
 * From it, it derives the server's HTTP, HTTPS and admin-console URLs using the server.xml and
 * serverindex.xml files under the configuration repository. Both constructors lead into
 * initialize, which fills the inherited fields baseAddressLocation, sslBaseAddressLocation and
 * alternateAddresses, plus the local adminUrl. Port lookup is done by WebsphereV6Utils, which
 * checks each named transport chain in server.xml and resolves its host and port against
 * serverindex.xml. Any failure while reading or querying the files is logged and swallowed, so
 * construction still succeeds with those fields left unset.
 */
package com.raldevik.container.impl.websphere;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.logging.Level;

import javax.management.ObjectName;

import org.w3c.dom.Document;

public class Websphere6ContainerInformation extends BaseContainerInformation implements ContainerInformation
{
	private static final String CELL_PROPERTY = "cell";

	private static final String NAME_PROPERTY = "name";

	private static final String NODE_PROPERTY = "node";

	private static final String VERSION_PROPERTY = "version";

	private static final String CONFIG_DIR_SYSTEM_PROPERTY = "was.repository.root";

	private static final String PROFILE_DIR_SYSTEM_PROPERTY = "was.install.root";

	/**
	 * Set only by initialize; stays null when neither admin chain is enabled and resolvable, and
	 * is what getAdministratorUI returns.
	 */
	private String adminUrl = null;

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
	public Websphere6ContainerInformation(String serverInfo) throws Exception
	{
		// Parsing first sets m_serverInfo, which makes initialize keep the parsed name and version
		// instead of building defaults from the ObjectName.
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
	public Websphere6ContainerInformation() throws Exception
	{
		initialize();
	}

	protected void initialize()
	{
		AdminService adminService = AdminServiceFactory.getAdminService();
		ObjectName localServer = adminService.getLocalServer();

		String server = localServer.getKeyProperty(NAME_PROPERTY);
		String node = localServer.getKeyProperty(NODE_PROPERTY);
		String cell = localServer.getKeyProperty(CELL_PROPERTY);

		// Only when no server info string was parsed; for example, a version key of 6.1 gives the
		// server info "WebSphere Server/6.1".
		if (m_serverInfo == null)
		{
			m_version = localServer.getKeyProperty(VERSION_PROPERTY);
			m_name = "WebSphere Server";
			m_serverInfo = m_name + "/" + m_version;
		}

		String configDirPath = System.getProperty(CONFIG_DIR_SYSTEM_PROPERTY);

		// Fall back to the relative config directory when the property is not set
		if (configDirPath == null)
		{
			m_logger
					.warning("Could not find config directory from system property (" + CONFIG_DIR_SYSTEM_PROPERTY
							+ "), defaulting to config");
			// A relative path like this is resolved against the process working directory.
			configDirPath = "config";
		}

		// Finding the server.xml file
		String serverXmlFilePath = configDirPath + File.separator + "cells" + File.separator + cell + File.separator
				+ "nodes" + File.separator + node + File.separator + "servers" + File.separator + server
				+ File.separator + "server.xml";

		// With configDir "config", cell c1, node n1 and server s1, server.xml is
		// config/cells/c1/nodes/n1/servers/s1/server.xml, while serverindex.xml sits one level
		// higher at config/cells/c1/nodes/n1/serverindex.xml.
		String serverIndexXmlFilePath = configDirPath + File.separator + "cells" + File.separator + cell
				+ File.separator + "nodes" + File.separator + node + File.separator + "serverindex.xml";
		FileInputStream serverXmlFileStream = null;
		FileInputStream serverIndexFileStream = null;
		try
		{
			serverXmlFileStream = new FileInputStream(new File(serverXmlFilePath));
			DocumentInstance serverXmlInst = null;
			// Each file is parsed from its stream and then wrapped again from the resulting DOM;
			// both documents feed the WebsphereV6Utils lookups below.
			serverXmlInst = DocumentInstanceFactory.create(DocumentInstanceFactory.create(serverXmlFileStream, false)
					.getDOM(), false);
			serverIndexFileStream = new FileInputStream(new File(serverIndexXmlFilePath));
			DocumentInstance serverIndexInst = DocumentInstanceFactory.create(DocumentInstanceFactory.create(
					serverIndexFileStream, false).getDOM(), false);

			// Get non secure port
			String hostPort;
			// Each address is set only when its chain is enabled and getHostPort returns non-null;
			// the web chains pass listenAddressIPs, the admin chains pass null. The secure admin
			// chain is tried first, so the plain admin URL is used only when the secure one cannot
			// be resolved.
			if (WebsphereV6Utils.isChainEnabled("WCInboundDefault", serverXmlInst)
					&& (hostPort = WebsphereV6Utils.getHostPort(server, "WCInboundDefault", serverXmlInst, serverIndexInst,
								listenAddressIPs)) != null)
				baseAddressLocation = "http://" + hostPort + "/";
			// Get secure port
			if (WebsphereV6Utils.isChainEnabled("WCInboundDefaultSecure", serverXmlInst)
					&& (hostPort = WebsphereV6Utils.getHostPort(server, "WCInboundDefaultSecure", serverXmlInst, serverIndexInst,
								listenAddressIPs)) != null)
				sslBaseAddressLocation = "https://" + hostPort + "/";

			// Get the administrator user interface url
			if (WebsphereV6Utils.isChainEnabled("WCInboundAdminSecure", serverXmlInst)
					&& (hostPort = WebsphereV6Utils.getHostPort(server, "WCInboundAdminSecure", serverXmlInst, serverIndexInst,
								null)) != null)
				adminUrl = "https://" + hostPort + "/ibm/console/";
			else if (WebsphereV6Utils.isChainEnabled("WCInboundAdmin", serverXmlInst)
					&& (hostPort = WebsphereV6Utils
								.getHostPort(server, "WCInboundAdmin", serverXmlInst, serverIndexInst, null)) != null)
				adminUrl = "http://" + hostPort + "/ibm/console/";

			// Add alternate addresses
			Collections.addAll(alternateAddresses, WebsphereV6Utils.getAlternateAddresses(server, serverIndexInst));

			m_logger.fine(this.toString());
		}
		catch (Exception ex)
		{
			// Logged rather than rethrown, so any field not reached before the failure keeps its
			// earlier value.
			m_logger.log(Level.SEVERE, "Could not determine the host and port information for the server.", ex);
		}
		finally
		{
			// Each stream is closed in its own try so a failure closing one does not skip the
			// other; close errors are ignored.
			try
			{
				if (serverXmlFileStream != null)
				{
					serverXmlFileStream.close();
				}
			}
			catch (Throwable t)
			{
			}
			try
			{
				if (serverIndexFileStream != null)
				{
					serverIndexFileStream.close();
				}
			}
			catch (Throwable t)
			{
			}
		}
	}

	public String getVendor()
	{
		return "IBM";
	}

	/**
	 * Null unless initialize resolved an enabled admin chain.
	 */
	@Override
	public String getAdministratorUI()
	{
		return adminUrl;
	}
}
