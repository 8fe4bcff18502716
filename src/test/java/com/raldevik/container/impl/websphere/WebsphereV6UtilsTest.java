/*
 * Tests WebsphereV6Utils, which turns a cell, node and server name plus a root directory into the
 * web container URI. writeConfig lays out a server.xml holding transport chains and a
 * serverindex.xml holding endpoint addresses. chain builds one chain and its TCP channel. A URI is
 * expected only where the chain exists and its channel's endpoint name has an entry in
 * serverindex.xml.
 */
package com.raldevik.container.impl.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Container addresses read from a node's server.xml and serverindex.xml.
 */
class WebsphereV6UtilsTest {

    /**
     * Holds the generated configuration. The first test places it under a config subdirectory, the
     * second directly here, and both pass this directory as the root.
     */
    @TempDir
    Path dir;

    /** Writes the config of cell1/node1/server1 under configDir. */
    private void writeConfig(Path configDir, String services, String endpoints) throws Exception {
        // serverindex.xml sits at node level and names the server by serverName, while server.xml
        // sits one level down under servers/server1.
        Path node = Files.createDirectories(configDir.resolve("cells/cell1/nodes/node1"));
        Files.createDirectories(node.resolve("servers/server1"));
        Files.writeString(node.resolve("servers/server1/server.xml"),
                "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\""
                + " xmlns:xmi=\"http://www.omg.org/XMI\">"
                + "<services xmi:type=\"channelservice:TransportChannelService\">" + services + "</services>"
                + "</process:Server>");
        Files.writeString(node.resolve("serverindex.xml"),
                "<serverindex:ServerIndex xmlns:serverindex=\"http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi\">"
                + "<serverEntries serverName=\"server1\">" + endpoints + "</serverEntries></serverindex:ServerIndex>");
    }

    /**
     * Links a chain to its TCP channel by channelId, and the channel to serverindex.xml by
     * endPointName, so an endpoint is reached through chain, then channel, then specialEndpoints.
     */
    private static String chain(String name, String channelId, String endpoint) {
        return "<transportChannels xmi:type=\"channelservice.channels:TCPInboundChannel\" xmi:id=\"" + channelId
                + "\" endPointName=\"" + endpoint + "\"/>"
                + "<chains name=\"" + name + "\" enable=\"true\" transportChannels=\"" + channelId + "\"/>";
    }

    @Test
    void unresolvedChainGivesNoUri() throws Exception {
        writeConfig(dir.resolve("config"), chain("WCInboundDefaultSecure", "TCP_2", "WC_defaulthost_secure"),
                "<specialEndpoints endPointName=\"WC_defaulthost_secure\"><endPoint host=\"was.example\" port=\"9443\"/></specialEndpoints>");

        // With secure true, the WCInboundDefaultSecure chain resolves through
        // WC_defaulthost_secure to was.example port 9443, giving an https URI.
        assertEquals("https://was.example:9443/",
                WebsphereV6Utils.getContainerURI("cell1", "node1", "server1", dir.toString(), true));
        // No WCInboundDefault chain was written, so the non-secure lookup finds nothing and
        // returns null instead of throwing.
        assertNull(WebsphereV6Utils.getContainerURI("cell1", "node1", "server1", dir.toString(), false));
    }

    @Test
    void activeUriFallsBackToTheSecureChain() throws Exception {
        // Both chains exist, but serverindex.xml lists only the secure endpoint, so the plain
        // chain cannot be resolved to an address.
        writeConfig(dir, chain("WCInboundDefault", "TCP_1", "WC_defaulthost")
                + chain("WCInboundDefaultSecure", "TCP_2", "WC_defaulthost_secure"),
                "<specialEndpoints endPointName=\"WC_defaulthost_secure\"><endPoint host=\"was.example\" port=\"9443\"/></specialEndpoints>");

        // The active URI is expected to fall back to the secure chain's https address.
        assertEquals("https://was.example:9443/",
                WebsphereV6Utils.getActiveContainerURI("cell1", "node1", "server1", dir.toString()));
    }
}
