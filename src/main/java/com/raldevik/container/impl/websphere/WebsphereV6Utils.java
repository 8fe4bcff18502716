/*
 * Works out the host and port a WebSphere-style server listens on by reading its server-level
 * server.xml and node-level serverindex.xml, and turns them into http, https or ejb URIs. The two
 * URI builders parse both files and pass them to getHostPort, which follows a chain: chain name,
 * then its transport channel ids, then the first TCP inbound channel, then that channel's endpoint
 * name, then the endPoint host and port in serverindex.xml. Each helper builds its own namespace
 * map and XPath query and uses only the first matching node. Failures are logged and end in null,
 * false or an empty array instead of an exception.
 */
package com.raldevik.container.impl.websphere;

import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.StringUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.NamespaceMap;
import com.raldevik.util.xmlaccess.XPathExpression;
import com.raldevik.util.xmlaccess.XPathExpressionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Collection;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * All members are static and keep no state between calls, so callers pass in directories or
 * already parsed documents.
 */
public class WebsphereV6Utils
{
    static private boolean _apDoNotTranslate = false;

    /*
     * The namespace mnemonics used when performing xpath evaluations against the config XML files.
     */
    private static final String IBM_SI_PREFIX  = "serverindex";
    /**
     * These prefixes must match the prefixes written into the XPath strings below, which bind them
     * to the XMI and process schema namespaces.
     */
    private static final String XMI_PREFIX     = "xmi";
    private static final String PROCESS_PREFIX = "process";

    /**
     * Chain names are matched against the name attribute of chains elements in server.xml;
     * getHostPort accepts any of these as chainName.
     */
    public static final String DEFAULT_INBOUND_CHAIN        = "WCInboundDefault";
    public static final String DEFAULT_SECURE_INBOUND_CHAIN = "WCInboundDefaultSecure";
    public static final String ADMIN_INBOUND_CHAIN          = "WCInboundAdmin";
    public static final String SECURE_ADMIN_INBOUND_CHAIN   = "WCInboundAdminSecure";
    
    /**
     * This xmi:type value picks out the transport channel service among the server's services
     * elements, under which both chains and transportChannels are searched.
     */
    private static final String TRANSPORT_CHANNEL_SERVICE_TYPE = "channelservice:TransportChannelService";
    /**
     * getHostPort compares each channel's xmi:type with this value to find the channel that
     * carries the endpoint name.
     */
    private static final String TCP_CHANNEL_TYPE = "channelservice.channels:TCPInboundChannel";
    
    private static TextManager errors = com.raldevik.container.impl.servlet.websphere.Package.errors;

    /**
     * Helpers log through this logger rather than throw, so their results must be checked for
     * null.
     */
    protected static Logger m_logger  = APLogManager.getLogger("com.raldevik.container.impl.servlet.websphere");

    
    /** Finds the host and port used when accessing the specified server instance.
     * It looks for the endpoint of the TCP channel on the default (or default secure)
     * inbound transport chain and resolves its host and port from serverindex.xml.
     *
     * @param profileDir the profile directory containing the config directory.
     * @param needSSLPort whether the secure inbound chain should be used.
     * @return the container URI, or null if it could not be determined.
     */
    public static String getContainerURI(String cell, String node, String server, String profileDir, boolean needSSLPort)
    {
        // The flag picks both the chain searched and the URI scheme, so a secure request never
        // falls back to the plain chain.
        String transportChainName = needSSLPort ? DEFAULT_SECURE_INBOUND_CHAIN : DEFAULT_INBOUND_CHAIN;
        
        // For profileDir "/p", cell "c1", node "n1" and server "s1", this gives
        // /p/config/cells/c1/nodes/n1/servers/s1/server.xml.
        String serverXmlFilePath = profileDir + File.separator +
                                   "config" + File.separator +
                                   "cells" + File.separator +
                                   cell + File.separator +
                                   "nodes" + File.separator +
                                   node + File.separator +
                                   "servers" + File.separator +
                                   server + File.separator +
                                   "server.xml";

        // serverindex.xml sits at node level and describes every server on the node, so
        // getHostPort filters its entries by server name.
        String serverIndexXmlFilePath = profileDir + File.separator +
                                        "config" + File.separator +
                                        "cells" + File.separator +
                                        cell + File.separator +
                                        "nodes" + File.separator +
                                        node + File.separator +
                                        "serverindex.xml";

        // Streams are declared outside the try so the finally block can close whichever ones were
        // opened.
        FileInputStream serverXmlFileStream     = null;
        FileInputStream serverIndexFileStream   = null;
        
        try {
            serverXmlFileStream = new FileInputStream(new File(serverXmlFilePath));
            // The stream is parsed into a DOM, which is then wrapped in the DocumentInstance that
            // XPath queries are run against.
            Document serverXmlDoc = DocumentInstanceFactory.create(serverXmlFileStream, false).getDOM();
            DocumentInstance serverXmlInst = DocumentInstanceFactory.create(serverXmlDoc, false );

            serverIndexFileStream = new FileInputStream(new File(serverIndexXmlFilePath));
            Document serverIndexDoc = DocumentInstanceFactory.create(serverIndexFileStream, false).getDOM();
            DocumentInstance serverIndexInst = DocumentInstanceFactory.create(serverIndexDoc, false );

            // Passing null for ipAddrs skips IP address collection.
            String hostPort = getHostPort(server, transportChainName, serverXmlInst, serverIndexInst, null);

            if (hostPort != null) return (needSSLPort ? "https://" : "http://") + hostPort + "/";

        } catch (Exception e) {
            // Any failure, such as a missing file or a parse error, ends here and the method
            // returns null.
            m_logger.severe("Could not determine the host and port information for the server.");
        } finally {
            // Each close has its own try so that a failure closing the first stream still lets the
            // second one be closed.
            try {
                if (serverXmlFileStream != null) serverXmlFileStream.close();
            } catch (Throwable tOnClose) {}
            try {
                if (serverIndexFileStream != null) serverIndexFileStream.close();
            } catch (Throwable tOnClose) {}
        }

        return null;
    }

    /**
     * Returns an active container uri if the corresponding transport chain is enabled.
     * If more than one chain is enabled, prefers the default inbound chain.
     * Reads the server level server.xml and the node level serverindex.xml.
     */
    public static String getActiveContainerURI(String cell, String node, String server, String configDir)
    {
        // Unlike getContainerURI, configDir already is the config directory, so no "config"
        // segment is added.
        String serverXmlFilePath = configDir + File.separator +
                                   "cells" + File.separator +
                                   cell + File.separator +
                                   "nodes" + File.separator +
                                   node + File.separator +
                                   "servers" + File.separator +
                                   server + File.separator +
                                   "server.xml";

        String serverIndexXmlFilePath = configDir + File.separator +
                                        "cells" + File.separator +
                                        cell + File.separator +
                                        "nodes" + File.separator +
                                        node + File.separator +
                                        "serverindex.xml";

        FileInputStream serverXmlFileStream     = null;
        FileInputStream serverIndexFileStream   = null;
        
        try {
            serverXmlFileStream = new FileInputStream(new File(serverXmlFilePath));
            Document serverXmlDoc = DocumentInstanceFactory.create(serverXmlFileStream, false).getDOM();
            DocumentInstance serverXmlInst = DocumentInstanceFactory.create(serverXmlDoc, false );

            serverIndexFileStream = new FileInputStream(new File(serverIndexXmlFilePath));
            Document serverIndexDoc = DocumentInstanceFactory.create(serverIndexFileStream, false).getDOM();
            DocumentInstance serverIndexInst = DocumentInstanceFactory.create(serverIndexDoc, false );

            // The plain default chain is tried first. If it is enabled but its endpoint can't be
            // resolved, the secure chain is tried next. If neither chain is enabled, the result is
            // null.
            if (isChainEnabled(DEFAULT_INBOUND_CHAIN, serverXmlInst)) {
                String hostPort = getHostPort(server, DEFAULT_INBOUND_CHAIN, serverXmlInst, serverIndexInst, null);
                if (hostPort != null) return "http://" + hostPort + "/";
            }
            if (isChainEnabled(DEFAULT_SECURE_INBOUND_CHAIN, serverXmlInst)) {
                String hostPort = getHostPort(server, DEFAULT_SECURE_INBOUND_CHAIN, serverXmlInst, serverIndexInst, null);
                if (hostPort != null) return "https://" + hostPort + "/";
            }

        } catch (Exception e) {
            // Errors from reading files or resolving the host end in a logged message and a null
            // result.
            m_logger.severe("Could not determine the host and port information for the server.");
        } finally {
            try {
                if (serverXmlFileStream != null) serverXmlFileStream.close();
            } catch (Throwable tOnClose) {}
            try {
                if (serverIndexFileStream != null) serverIndexFileStream.close();
            } catch (Throwable tOnClose) {}
        }

        return null;
    }
    
    
    /**
     * Returns "host:port" for the named chain on the given server, or null. When ipAddrs is
     * non-null, it is filled through BaseContainerInformation with the addresses of the resolved
     * host, or of the whole machine when the host is a wildcard.
     */
    public static String getHostPort(String server, String chainName, DocumentInstance serverXml, DocumentInstance serverIndexXml, Collection ipAddrs)
    {
        String[] transportChannelIds = getTransportChannelIds(chainName, serverXml);
        // This stays null if the chain has no channel list or none of its channels is TCP inbound.
        // The null is then put into the next query as text, which normally matches nothing, so the
        // lookup fails and null is returned.
        String tcpChannelId = null;
        if (transportChannelIds != null) {
            // Uses the first channel of the chain that is a TCPInboundChannel.
            for (int i = 0; i < transportChannelIds.length; i++) {
                // Putting the constant first keeps a null type, from an unknown channel id, from
                // throwing here.
                if (TCP_CHANNEL_TYPE.equals(getTransportChannelType(transportChannelIds[i], serverXml))) {
                    tcpChannelId = transportChannelIds[i];
                    break;
                }
            }
            
        }
        
        // The endpoint name is the key that links the server.xml channel to the matching entry in
        // serverindex.xml.
        String epName = getEndpointName(tcpChannelId, serverXml);
        
        try {
            NamespaceMap nm = new NamespaceMap();
            nm.add(IBM_SI_PREFIX,  "http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi");
            // With server "s1" and epName "EP1", this selects the endPoint under
            // specialEndpoints[@endPointName='EP1'] of serverEntries[@serverName='s1'].
            XPathExpression portQuery = XPathExpressionFactory.create("//serverindex:ServerIndex/" +
                "serverEntries[@serverName='" + server + "']" + "/" +
                "specialEndpoints[@endPointName='" + epName + "']" + "/" +
                "endPoint", nm);

            NodeIterator iter = serverIndexXml.evaluate(portQuery).asNodeSet();
            // Only the first match is used. If nothing matches, nextNode returns null and the
            // dereference below throws, which the catch turns into a null result.
            Node node = iter.nextNode();

            String host = node.getAttributes().getNamedItem("host").getNodeValue();
            // An empty or "*" host is taken to mean the local machine, so its canonical host name
            // is used instead.
            if ( StringUtil.isEmpty(host) || host.equals("*") )  {
                host = InetAddress.getLocalHost().getCanonicalHostName();
                if (ipAddrs!=null) BaseContainerInformation.addAllIPAddrsForMachine(ipAddrs);
            } else {
                if (ipAddrs!=null) BaseContainerInformation.addAllIPAddrsForHost(host, ipAddrs);
            }
            
            // The port is returned as it appears in the file, with no check that it is numeric.
            String port = node.getAttributes().getNamedItem("port").getNodeValue();
            return host + ":" + port;

        } catch (Exception e) {
            // This also catches a failure from getLocalHost when the local name can't be resolved.
            m_logger.severe("Could not read the host and port information for endpoint " + epName + " from serverindex.xml");
        }

        return null;
    }


    public static String[] getAlternateAddresses(String server, DocumentInstance serverIndexXml)
    {
        final String ORB_LISTENER_ADDRESS = "ORB_LISTENER_ADDRESS";
        
        try {
            NamespaceMap nm = new NamespaceMap();
            nm.add(IBM_SI_PREFIX,  "http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi");
            XPathExpression portQuery = XPathExpressionFactory.create("//serverindex:ServerIndex/" +
                                                                      "serverEntries[@serverName='" + server + "']" + "/" +
                                                                      "specialEndpoints[@endPointName='" + ORB_LISTENER_ADDRESS + "']" + "/" +
                                                                      "endPoint", nm);
            NodeIterator iter = serverIndexXml.evaluate(portQuery).asNodeSet();
            Node node = iter.nextNode();

            String host = node.getAttributes().getNamedItem("host").getNodeValue();
            if (StringUtil.isEmpty(host) || host.equals("*") ) host = InetAddress.getLocalHost().getCanonicalHostName();
            String port = node.getAttributes().getNamedItem("port").getNodeValue();

            return new String[] { "ejb://" + host + ":" + port + "/" };

        } catch (Exception e) {
            m_logger.severe("Could not read the host and port information for endpoint " + ORB_LISTENER_ADDRESS + " from serverindex.xml");
        }
        
        // Callers can iterate over the result without a null check.
        return new String[0];
    }
    
    
    /**
     * Returns true only when the named chain exists and its enable attribute equals "true",
     * ignoring case. A missing chain or attribute throws inside the try and gives false, logged
     * only at info level.
     */
    public static boolean isChainEnabled(String transportChainName, DocumentInstance serverXml)
    {
        NamespaceMap nm = new NamespaceMap();
        nm.add(XMI_PREFIX,     "http://www.omg.org/XMI");
        nm.add(PROCESS_PREFIX, "http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi");
        
            
        try {
            XPathExpression chainQuery = XPathExpressionFactory.create(
                    "//process:Server/" +
                    "services[@xmi:type='" + TRANSPORT_CHANNEL_SERVICE_TYPE + "']/" +
                    "chains[@name='" + transportChainName + "']", nm);
            
            NodeIterator iter = serverXml.evaluate(chainQuery).asNodeSet();
            Node node = iter.nextNode();
            
            // Putting the literal first keeps a missing enable value from becoming a null
            // comparison.
            return "true".equalsIgnoreCase(node.getAttributes().getNamedItem("enable").getNodeValue());
            
        } catch (Exception e) {
            m_logger.info("Failed to determine if the transport chain '" + transportChainName + "' is enabled.");
        }
        
        return false;
    }
    
    
    /**
     * Reads the transportChannels attribute of the named chain and returns the channel ids it
     * lists, or null if the chain or attribute is missing.
     */
    private static String[] getTransportChannelIds(String transportChainName, DocumentInstance serverXml)
    {
        NamespaceMap nm = new NamespaceMap();
        nm.add(XMI_PREFIX,     "http://www.omg.org/XMI");
        nm.add(PROCESS_PREFIX, "http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi");
        
        try {
            XPathExpression chainQuery = XPathExpressionFactory.create(
                    "//process:Server/" +
                    "services[@xmi:type='" + TRANSPORT_CHANNEL_SERVICE_TYPE + "']/" +
                    "chains[@name='" + transportChainName + "']", nm);
                    
            NodeIterator iter = serverXml.evaluate(chainQuery).asNodeSet();
            Node node = iter.nextNode();
            
            String transportChannelsList = node.getAttributes().getNamedItem("transportChannels").getNodeValue();
    
            // Splitting on single whitespace turns "TCP_1 HTTP_2" into two ids. Runs of whitespace
            // give empty strings, which later match no channel, get a null type and are skipped.
            return transportChannelsList.split("\\s");
    
        } catch (Exception e) {
            m_logger.info("Did not get the transport channels associated with transport chain '" + transportChainName + "'.");
        }

        return null;
    }


    /**
     * Returns the xmi:type of the channel whose xmi:id equals channelId, or null if there is no
     * such channel. getNamedItem matches the attribute by its literal qualified name, so the
     * document must use the "xmi" prefix for this attribute.
     */
    private static String getTransportChannelType(String channelId, DocumentInstance serverXml)
    {
        NamespaceMap nm = new NamespaceMap();
        nm.add(XMI_PREFIX,     "http://www.omg.org/XMI");
        nm.add(PROCESS_PREFIX, "http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi");
        try {
            XPathExpression channelQuery = XPathExpressionFactory.create(
                    "//process:Server/" +
                    "services[@xmi:type='" + TRANSPORT_CHANNEL_SERVICE_TYPE + "']/" +
                    "transportChannels[@xmi:id='" + channelId + "']", nm);
            
            NodeIterator iter = serverXml.evaluate(channelQuery).asNodeSet();
            Node node = iter.nextNode();
            return node.getAttributes().getNamedItem("xmi:type").getNodeValue();
            
        } catch (Exception e) {
            m_logger.severe("Could not determine the transport channel type for id '" + channelId + "'.");
        }
        
        return null;
     }


    /**
     * Runs the same channel lookup as getTransportChannelType but returns the channel's
     * endPointName attribute, which getHostPort uses as the key into serverindex.xml. It returns
     * null when the channel or the attribute is missing.
     */
    private static String getEndpointName(String channelId, DocumentInstance serverXml)
    {
        NamespaceMap nm = new NamespaceMap();
        nm.add(XMI_PREFIX,     "http://www.omg.org/XMI");
        nm.add(PROCESS_PREFIX, "http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi");

        try {
            XPathExpression channelQuery = XPathExpressionFactory.create(
                    "//process:Server/" +
                    "services[@xmi:type='" + TRANSPORT_CHANNEL_SERVICE_TYPE + "']/" +
                    "transportChannels[@xmi:id='" + channelId + "']", nm);
            
            NodeIterator iter = serverXml.evaluate(channelQuery).asNodeSet();
            Node node = iter.nextNode();
            return node.getAttributes().getNamedItem("endPointName").getNodeValue();
            
        } catch (Exception e) {
            m_logger.severe("The endpoint name associated with transport channel id '" + channelId + "' could not be determined.");
        }
        
        return null;
    }
    
}
