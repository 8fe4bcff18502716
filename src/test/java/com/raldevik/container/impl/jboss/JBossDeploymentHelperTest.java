/*
 * Tests JBossDeploymentHelper on a deploy folder built in a temporary directory. The helper must
 * find the web server SAR by the MBean its jboss-service.xml declares and return that SAR's
 * server.xml. It must also return the WS SAR's jboss-beans.xml and list top-level deployments by
 * type. Further tests check that a SAR whose descriptor does not parse is passed over, that
 * archives and folders are told apart, and that a deploy URL with an escaped space reaches the
 * real folder.
 */
package com.raldevik.container.impl.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBossDeploymentHelperTest {

    @TempDir
    Path deploy;

    /**
     * Writes a file under the deploy folder, creating its parent folders first.
     */
    private void write(String path, String content) throws Exception {
        Path p = deploy.resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
    }

    /**
     * A jboss-service.xml body declaring one MBean with the given object name; the helper matches
     * SARs by this name, not by folder name, as tomcat.sar shows.
     */
    private static String mbean(String name) {
        return "<server><mbean code='x.Y' name='" + name + "'/></server>";
    }

    @Test
    void deployDirectoryIsSearchedForTheWebAndWsServices() throws Exception {
        write("jbossweb.sar/META-INF/jboss-service.xml", mbean("jboss.web:service=WebServer"));
        write("jbossweb.sar/server.xml", "<Server><Service><Connector port='8080' protocol='HTTP/1.1'/></Service></Server>");
        write("jbossws.sar/META-INF/jboss-service.xml", mbean("jboss.ws:service=DeployerInterceptorJSE"));
        write("jbossws.sar/jbossws.beans/META-INF/jboss-beans.xml", "<deployment/>");
        write("app.war/WEB-INF/web.xml", "<web-app/>");
        // An empty jar holding only a manifest, so a SAR archive sits beside the SAR folders.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(deploy.resolve("archived.sar").toFile()), new Manifest())) {
        }

        JBossDeploymentHelper helper = new JBossDeploymentHelper(deploy.toUri().toURL());
        File serverXml = helper.verifyJBossWebSAR();
        assertEquals(deploy.resolve("jbossweb.sar/server.xml").toFile(), serverXml);
        // Parsing the found server.xml confirms it is the file with the 8080 HTTP/1.1 connector.
        assertEquals(8080, new JBossWebCatalinaConfigParser(serverXml).getHttp11NonSecurePort());
        assertEquals(deploy.resolve("jbossws.sar/jbossws.beans/META-INF/jboss-beans.xml").toFile(), helper.verifyJBossWSSAR());
        // Three SARs, the two folders plus archived.sar; one WAR, app.war.
        assertEquals(3, helper.getTopLevelDeployments(JBossDeploymentType.SAR).length);
        assertEquals(1, helper.getTopLevelDeployments(JBossDeploymentType.WAR).length);

        JBossSARDeployment archived = new JBossSARDeployment(deploy.resolve("archived.sar").toFile());
        assertTrue(archived.isArchive());
        assertFalse(archived.isDirectory());
    }

    @Test
    void aBrokenJBossWebSarIsSkippedAndOtherSarsAreHunted() throws Exception {
        // A truncated descriptor that does not parse; the helper must skip this SAR and find
        // tomcat.sar by its MBean name.
        write("jbossweb-broken.sar/META-INF/jboss-service.xml", "<server><mbean");
        write("jbossweb-broken.sar/server.xml", "<Server/>");
        write("tomcat.sar/META-INF/jboss-service.xml", mbean("jboss.web:service=WebServer"));
        write("tomcat.sar/server.xml", "<Server/>");

        // Here the helper is built from a File instead of a URL.
        assertEquals(deploy.resolve("tomcat.sar/server.xml").toFile(), new JBossDeploymentHelper(deploy.toFile()).verifyJBossWebSAR());
    }

    @Test
    void aDeployLocationUrlWithAnEscapedSpaceIsTheFolderItNames() throws Exception {
        write("jboss home/deploy/jbossweb.sar/META-INF/jboss-service.xml", mbean("jboss.web:service=WebServer"));
        write("jboss home/deploy/jbossweb.sar/server.xml", "<Server/>");
        // toUri encodes the space in jboss home as %20, and the helper must still reach the
        // folder.
        Path folder = deploy.resolve("jboss home/deploy");

        assertEquals(folder.resolve("jbossweb.sar/server.xml").toFile(),
                new JBossDeploymentHelper(folder.toUri().toURL()).verifyJBossWebSAR());
        // A SAR built from a folder URL with an escaped space must still be seen as a directory
        // and resolve files inside it.
        JBossSARDeployment sar = new JBossSARDeployment(folder.resolve("jbossweb.sar").toUri().toURL());
        assertTrue(sar.isDirectory());
        assertEquals(folder.resolve("jbossweb.sar/server.xml").toFile(), sar.getContentFile("server.xml"));
    }
}
