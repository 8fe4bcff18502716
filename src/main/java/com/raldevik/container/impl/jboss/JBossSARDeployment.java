/*
 * Wraps one deployment entry and resolves files inside it, but only when the entry is an unpacked
 * directory. The constructor records whether the entry is a directory and whether it reads as a
 * JAR. The public checks combine those cached flags with a fresh existence test. Lookups return
 * null for archives and for missing files.
 */
package com.raldevik.container.impl.jboss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

public class JBossSARDeployment {
    private static boolean _apDoNotTranslate;

    protected static Logger logger = JBossContainerInformation.logger;

    private final File deploymentFile;

    private final boolean isArchive;

    private final boolean isDirectory;

    /**
     * Both flags are computed once here; only the existence part of the checks is re-tested on
     * later calls.
     */
    public JBossSARDeployment(File deploymentFile) {
        this.deploymentFile = deploymentFile;
        isArchive = checkArchive(this.deploymentFile);
        isDirectory = this.deploymentFile.isDirectory();
    }

    public JBossSARDeployment(URL deploymentFile) {
        // Same decoding as the helper: each '+' becomes "%2B" first, so it survives URLDecoder as
        // a literal '+'.
        this.deploymentFile = new File(URLDecoder.decode(deploymentFile.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
        isArchive = checkArchive(this.deploymentFile);
        isDirectory = this.deploymentFile.isDirectory();
    }

    /**
     * Resolves <deployment>/META-INF/<name>. For example, "jboss-service.xml" on
     * deploy/jbossweb.sar gives deploy/jbossweb.sar/META-INF/jboss-service.xml. Only a regular
     * file is returned; a directory with that name yields null.
     */
    public File getMetaInfConfigFile(String configFileName) {
        if (isDirectory()) {
            String path =
                    deploymentFile.getPath() + File.separator + "META-INF" + File.separator
                            + configFileName;
            File f = new File(path);
            if (f.isFile()) {
                return f;
            }
        }
        if (isArchive()) {
            // Files inside archived deployments are not looked up.
            return null;
        }
        return null;
    }

    /**
     * The name is resolved against the deployment root and may contain separators, as in the
     * nested jboss-beans.xml path.
     */
    public File getContentFile(String contentFileName) {
        if (isDirectory()) {
            String path = deploymentFile.getPath() + File.separator + contentFileName;
            File f = new File(path);
            if (f.isFile()) {
                return f;
            }
        }
        if (isArchive()) {
            // Files inside archived deployments are not looked up.
            return null;
        }
        return null;
    }

    /**
     * A deployment deleted after construction reports false here even though the cached flag is
     * true.
     */
    public boolean isArchive() {
        return deploymentFile.exists() && isArchive;
    }

    public boolean isDirectory() {
        return deploymentFile.exists() && isDirectory;
    }

    /**
     * A regular file counts as an archive when JarInputStream finds a manifest or at least one
     * entry. An empty archive, a non-zip file, or any read error gives false, and so does a
     * directory.
     */
    private static boolean checkArchive(File file) {
        if (file.isFile()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                JarInputStream jar = new JarInputStream(in);
                return jar.getManifest() != null || jar.getNextJarEntry() != null;
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                // The finally block closes the underlying file stream on every path, including the
                // early returns.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return false;
    }
}
