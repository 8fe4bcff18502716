/*
 * Provides an in-memory deployment unit for tests, built through static createInstance calls that
 * create a factory, register it as the current factory and attach a new TestDeploymentUnit to it.
 * The unit merges JVM system properties with caller properties, derives its container and
 * deployment URIs from two of them, and lazily creates file storage, in a temporary directory
 * unless a storage directory is configured. tearDown notifies destroy listeners and then deletes
 * that temporary directory, so it should run once a test finishes with the unit. TestContainerInfo
 * and MutableContainerInfo supply container details that tests can fix or change.
 */
package com.raldevik.container.impl;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.DeploymentUnitDestroyListener;
import com.raldevik.container.DeploymentUnitFactory;
import com.raldevik.util.FileUtil;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.ResourceURL;
import com.raldevik.util.UriCanonicalizer;
import com.raldevik.util.UriUtil;
import com.raldevik.util.WCFConvertUrl;
import com.raldevik.util.storage.PersistentStorage;
import com.raldevik.util.storage.impl.FileStorage;
import com.raldevik.util.text.TextManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestDeploymentUnitFactory extends DeploymentUnitFactory {
    private static TextManager errors = Package.errors;

    private TestDeploymentUnitFactory() {
        // Records this instance in the inherited factory field so that code asking the base class
        // for the factory finds this test factory.
        m_factory = this;
    }

    public static TestDeploymentUnit createInstance() throws URISyntaxException {
        return createInstance(null);
    }

    /**
     * The props map may be null, in which case only system properties are used; a malformed
     * ContainerURL property surfaces as URISyntaxException.
     */
    public static TestDeploymentUnit createInstance(Map props) throws URISyntaxException {
        TestDeploymentUnitFactory factory = new TestDeploymentUnitFactory();
        TestDeploymentUnit du = new TestDeploymentUnit(props);
        factory.m_unit = du;
        return du;
    }

    public static class TestDeploymentUnit implements DeploymentUnit {

        /**
         * Static, so the value is shared by every unit and any call to setTestTargetDotnet affects
         * all of them.
         */
        private static boolean sTestTargetIsDotnet = ObjectUtil.isDotNet();

        ContainerInformation m_info;
        PersistentStorage m_storage;
        boolean m_isTempDir;
        Map m_properties = new HashMap();
        URI m_containerURI;
        URI m_deploymentURI;
        String m_relativeURI;
        DestroyHelper m_helper = new DestroyHelper();
        boolean m_isAdmin = false;
        boolean m_isManaged = false;
        String m_adminServerURL;
        String m_domainName;
        String m_serverName;
        String m_licenseErr;

        TestDeploymentUnit(Map props) throws URISyntaxException {
            m_storage = null;
            m_properties = new HashMap();
            // System properties are copied first and caller props second, so a caller entry with
            // the same key overrides the JVM value.
            m_properties.putAll(System.getProperties());
            if (props != null) m_properties.putAll(props);
            String containerURI = getProperty("com.raldevik.container.ContainerURL");
            if (containerURI == null) containerURI = "http://defaulthost/";
            String relativeURI = getProperty("com.raldevik.container.RelativeDeploymentURL");
            if (relativeURI == null) relativeURI = "defaulturl";
            m_containerURI = new URI(containerURI);
            m_info = new TestContainerInfo(m_containerURI.toString());
            m_relativeURI = relativeURI;
            // The deployment URI is the container URI extended by the relative path, for example
            // the defaults give defaulthost with defaulturl appended.
            m_deploymentURI = UriUtil.appendRelativePath(m_containerURI, m_relativeURI);
        }

        public synchronized void tearDown() {
            // Listeners are told before the storage is removed, so they can still read or flush
            // files in it.
            notifyDestroyListeners();
            // Only a directory made by createStorage is deleted; a configured storage directory is
            // left in place. Clearing m_storage makes the next getStorage create a fresh
            // directory.
            if (m_isTempDir) {
                File tdir = new File(m_storage.getFileDirectory());
                FileUtil.recursiveRemove(tdir);
                m_storage = null;
            }
        }

        public String getProperty(String propertyName) {
            // Returns null for a missing key, which the constructor and createStorage rely on to
            // fall back to defaults.
            return (String) m_properties.get(propertyName);
        }

        public String getEnvEntry(String propertyName) {
            return null;
        }

        public void putProperty(String propertyName, String propertyValue) {
            m_properties.put(propertyName, propertyValue);
        }

        public ContainerInformation getInformation() {
            return m_info;
        }


        /**
         * Storage is created on first use and kept; an IOException from creation is rethrown
         * unchecked with a localized message.
         */
        public synchronized PersistentStorage getStorage() {
            if (m_storage == null) {
                try {
                    createStorage();
                } catch (IOException e) {
                    throw new RuntimeException(errors.getText("TestDeployment-Runtime-Exception", new Object[]{e.toString()}));
                }
            }
            return m_storage;
        }

        public synchronized PersistentStorage getSharedStorage() {
            try {
                // The shared store is the parent of the per-unit directory, so for a temporary
                // tdir folder it is the system temp directory itself. Calling this forces per-unit
                // storage to be created first, and each call returns a new FileStorage.
                return new FileStorage(new File(getStorage().getFileDirectory()).getParent());
            } catch (IOException e) {
                throw new RuntimeException("Can't create shared storage for test deployment : " + e.toString());
            }
        }


        private void createStorage()
                throws IOException {
            String sProp = getProperty("com.raldevik.storageDirectory");
            // The value RaldeVikDefault acts like an absent property and selects a temporary
            // directory instead.
            if (sProp != null && !sProp.equals("RaldeVikDefault")) {
                m_storage = new FileStorage(sProp);
                return;
            } else {
                File tDir = new File(System.getProperty("java.io.tmpdir"));
                if (tDir.canWrite()) {
                    // Up to 1000 attempts are made, any exception counting as a failed attempt;
                    // after the last one a RuntimeException names the temp directory.
                    for (int i = 0; i < 1000; i++) {
                        try {
                            File temp = FileUtil.makeTempDir("tdir", "", tDir);
                            m_storage = new FileStorage(temp.toString());
                            m_isTempDir = true;
                            return;
                        } catch (Exception e) {
                            // retry with another temporary directory
                        }
                    }
                    throw new RuntimeException(errors.getText("TestDeployment-Runtime-Exception3", new Object[]{tDir.toString()}));
                } else throw new RuntimeException(errors.getText("TestDeployment-Runtime-Exception2", new Object[]{tDir.toString()}));
            }
        }

        public void log(String message) {
            System.err.println(message);
        }

        public boolean hasLog() {
            return true;
        }

        public boolean logAddsTimestamp() {
            return false;
        }

        public boolean hasConsole() {
            return true;
        }

        public void reportSevereError(String message) {
            System.err.println(message);
        }

        public boolean isTest() {
            return true;
        }

        public void addDeploymentUnitDestroyListener(DeploymentUnitDestroyListener listener) {
            m_helper.addDUDestroyListener(listener);
        }

        public boolean isStandaloneServer() {
            // True until one of the simulate methods sets either flag; the two simulate methods
            // keep the flags mutually exclusive.
            return !(m_isAdmin || m_isManaged);
        }

        public boolean isAdminServer() {
            return m_isAdmin;
        }

        public boolean isManagedServer() {
            return m_isManaged;
        }

        public String getAdminServerURL() {
            return m_adminServerURL;
        }

        public String getLocalServerName() {
            return m_serverName;
        }

        public String getAppServerDomainName() {
            return m_domainName;
        }

        public URI getContainerURI() {
            return m_containerURI;
        }

        public URI getDeploymentURI() {
            return m_deploymentURI;
        }

        public String getDeploymentRelativeURI() {
            return m_relativeURI;
        }

        /**
         * Appends the service path to this unit's own deployment URI, whereas the two-argument
         * form ignores m_relativeURI and uses the given deployment name.
         */
        public String composeServiceURI(String serviceRelativeURI) {
            URI svcURI = UriUtil.appendRelativePath(m_deploymentURI, serviceRelativeURI);
            return svcURI.toString();
        }

        public String composeServiceURI(String deploymentName, String serviceRelativeURI) {
            return composeServiceURI(m_containerURI, deploymentName, serviceRelativeURI);
        }

        /**
         * Builds container, deployment name, an extra WCF service segment only when the .NET
         * target flag is set, and then the service path, in that order.
         */
        public static String composeServiceURI(URI containerURI, String deploymentName, String serviceRelativeURI) {
            URI svcURI = UriUtil.appendRelativePath(containerURI, deploymentName);
            if (isTestTargetDotnet())
                svcURI = UriUtil.appendRelativePath(svcURI, WCFConvertUrl.WCF_RALDEVIK_SERVICE);
            svcURI = UriUtil.appendRelativePath(svcURI, serviceRelativeURI);
            return svcURI.toString();
        }

        private String resourceRoot = null;

        public void setResourceRoot(String rootDir) {
            resourceRoot = rootDir;
        }

        /**
         * Returns null when no resource root is set, the file does not exist, or the file cannot
         * be turned into a URL.
         */
        public ResourceURL getResource(String name) {
            if (resourceRoot == null)
                return null;
            File f = new File(resourceRoot);
            f = new File(f, getResourceShortName(name));
            if (!f.exists())
                return null;
            try {
                return new ResourceURL(new URL(UriUtil.fileToCanonicalUri(f)));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Unlike getResource there is no exists check; a missing file shows up as
         * FileNotFoundException and yields null. The caller owns and must close the returned
         * stream.
         */
        public InputStream getResourceAsStream(String name) {
            if (resourceRoot == null)
                return null;
            String shortName = getResourceShortName(name);
            try {
                return new FileInputStream(new File(resourceRoot, shortName));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        /**
         * Strips everything up to and including the first resources marker, so
         * a/WEB-INF/application/resources/img/x.png becomes img/x.png; names without the marker
         * are used unchanged under the resource root.
         */
        public String getResourceShortName(String name) {
            int index = name.indexOf("/WEB-INF/application/resources/");
            if (index != -1) {
                return name.substring(index + "/WEB-INF/application/resources/".length());
            }
            return name;
        }


        private synchronized void notifyDestroyListeners() {
            m_helper.notifyDUDestroyListeners(this);
        }

        public String getDeploymentDirectory() {
            return null;
        }

        /**
         * Makes the unit report itself as an admin server, which also makes isStandaloneServer
         * false.
         */
        public void simulateAdminServer(String adminServerURL, String domainName, String serverName) {
            m_isAdmin = true;
            m_isManaged = false;
            m_adminServerURL = adminServerURL;
            m_domainName = domainName;
            m_serverName = serverName;
        }

        /**
         * Makes the unit report itself as a managed server; the admin URL names the server it
         * belongs to.
         */
        public void simulateManagedServer(String adminServerURL, String domainName, String serverName) {
            m_isAdmin = false;
            m_isManaged = true;
            m_adminServerURL = adminServerURL;
            m_domainName = domainName;
            m_serverName = serverName;
        }

        /**
         * Replaces the container information returned by getInformation; the container and
         * deployment URIs computed at construction stay as they were.
         */
        public void simulateContainer(ContainerInformation spoofedInfo) {
            m_info = spoofedInfo;
        }

        public String getLoggingProperty(String name) {
            return null;
        }

        public boolean isLicenseValid() {
            // A null error string means the license is considered valid, so setLicenseError(null)
            // restores validity.
            return m_licenseErr == null;
        }

        public String getLicenseError() {
            return m_licenseErr;
        }

        public void setLicenseError(String err) {
            m_licenseErr = err;
        }

        public static boolean isTestTargetDotnet() {
            return sTestTargetIsDotnet;
        }

        public static void setTestTargetDotnet(boolean arg) {
            sTestTargetIsDotnet = arg;
        }

        public Map getEMReposConnection() {
            return null;
        }
    }

    /**
     * Fixed container details for tests; only the base address varies, defaulting to an unknown
     * host.
     */
    public static class TestContainerInfo extends BlankContainerInformation {
        protected String baseAddr;

        public TestContainerInfo() {
            this("http://unknown/");
        }

        public TestContainerInfo(String baseAddr) {
            this.baseAddr = baseAddr;
        }

        @Override
        public String getName() {
            return "Raldevik Test Container";
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public String getFriendlyName() {
            // Yields Raldevik Test Container/1.0 unless a subclass overrides the name or version.
            return getName() + "/" + getVersion();
        }

        @Override
        public String getBaseAddressLocation() {
            return baseAddr;
        }
    }

    /**
     * Lets tests change container details after construction through setters; the unset string
     * fields return null and the flags return false.
     */
    public static class MutableContainerInfo extends TestContainerInfo {
        protected String sslBaseAddr;
        protected boolean sslEnabled;
        protected boolean onlySSL;
        protected List altAddrs = new ArrayList();
        protected List listenIPs = new ArrayList();
        protected String adminUI;
        protected String vendor;

        public MutableContainerInfo() {
            this("http://observed-ctr/");
            // Runs after the base address is set, telling the canonicalizer to leave the
            // observed-ctr placeholder host unchanged.
            UriCanonicalizer.doNotCanonicalize("observed-ctr");
        }

        public MutableContainerInfo(String ba) {
            super(ba);
            System.out.println("Using mutable container info.");
        }

        public void setBaseAddressLocation(String ba) {
            this.baseAddr = ba;
        }

        @Override
        public String getSslBaseAddressLocation() {
            return sslBaseAddr;
        }

        public void setSslBaseAddressLocation(String sslBA) {
            sslBaseAddr = sslBA;
        }

        @Override
        public boolean isSSLEnabled() {
            return sslEnabled;
        }

        public void setSSLEnabled(boolean enabled) {
            this.sslEnabled = enabled;
        }

        @Override
        public boolean isOnlySSLEnabled() {
            return onlySSL;
        }

        public void setOnlySSLEnabled(boolean onlySSL) {
            this.onlySSL = onlySSL;
        }

        @Override
        public List getAlternateAddresses() {
            // Returns the live list rather than a copy, so tests add alternate addresses by
            // mutating the returned list.
            return altAddrs;
        }

        @Override
        public String getAdministratorUI() {
            return adminUI;
        }

        public void setAdministratorUI(String aui) {
            adminUI = aui;
        }

        @Override
        public List getListenAddressIps() {
            // Also returns the live list, so callers populate listen IPs directly through it.
            return listenIPs;
        }

        @Override
        public String getVendor() {
            return vendor;
        }

        public void setVendor(String v) {
            vendor = v;
        }
    }
}
