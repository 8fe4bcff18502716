/*
 * Finds the configuration file of the web-server or web-services service archive inside a deploy
 * directory, given as a File or as a URL whose path is decoded. getTopLevelDeployments lists the
 * directory's direct entries by suffix, and each verify method makes two passes over the SAR
 * entries: first only entries whose upper-cased name starts with an expected prefix, then every
 * entry. A candidate counts only when JBossSARDeployment finds both META-INF/jboss-service.xml and
 * the target file in it, and the MBean map parsed from the former holds a wanted name. The first
 * match is returned, otherwise null; parse failures are logged and the search goes on.
 */
package com.raldevik.container.impl.jboss;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JBossDeploymentHelper {
    private static boolean _apDoNotTranslate;

    /**
     * Read once when this class is initialized, so a later change to
     * JBossContainerInformation.isVerbose is not seen here.
     */
    protected static boolean isVerbose = JBossContainerInformation.isVerbose;

    protected static Logger logger = JBossContainerInformation.logger;

    /**
     * Directory whose direct children are scanned; set once by a constructor.
     */
    private final File deployLocation;

    /**
     * Key looked up in each parsed MBean map; its presence marks a SAR as the web server and
     * selects its server.xml.
     */
    public static final String JBOSSWEB_MBEAN_NAME = "jboss.web:service=WebServer";

    /**
     * The only interceptor name accepted in the first pass of verifyJBossWSSAR; the second pass
     * also accepts the EJB21 and EJB3 names below.
     */
    private static final Object JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_JSE =
            "jboss.ws:service=DeployerInterceptorJSE";

    private final static Object JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_EJB21 =
            "jboss.ws:service=DeployerInterceptorEJB21";

    private final static Object JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_EJB3 =
            "jboss.ws:service=DeployerInterceptorEJB3";

    /**
     * Accepts directory entries whose name ends with one of the deployment type's suffixes.
     */
    private static final class DeploymentFilter implements FilenameFilter {
        JBossDeploymentType deploymentType;

        public DeploymentFilter(JBossDeploymentType deploymentType) {
            this.deploymentType = deploymentType;
        }

        /**
         * A null type accepts every entry. The suffix test is case-sensitive, so for SAR
         * "jbossweb.sar" and "ejb3.deployer" pass but "JBOSSWEB.SAR" does not.
         */
        public boolean accept(File dir, String name) {
            if (deploymentType == null) {
                return true;
            }
            if (name == null) {
                return false;
            }

            String[] supportedExtensions = deploymentType.getFileExtensions();
            for (int i = 0; i < supportedExtensions.length; i++) {
                if (name.endsWith(supportedExtensions[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    public JBossDeploymentHelper(URL deployLocationURL) {
        if (deployLocationURL == null) {
            throw new IllegalArgumentException("The JBoss deploy location can't be null.");
        }
        // The URL path is percent-decoded. Each '+' is first replaced by "%2B" because URLDecoder
        // turns a bare '+' into a space: "my+dir" decodes back to "my+dir" rather than "my dir".
        deployLocation = new File(URLDecoder.decode(deployLocationURL.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    public JBossDeploymentHelper(File deployLocation) {
        this.deployLocation = deployLocation;
    }

    /**
     * Returns the matching entries of deployLocation in the order File.listFiles gives, which is
     * unspecified. The result is null when the location is missing or not a directory, and
     * listFiles itself may also return null on an I/O error, so callers must check for null as
     * well as for an empty array.
     */
    public File[] getTopLevelDeployments(JBossDeploymentType deploymentType) {
        if (isVerbose) {
            JBossContainerInformation.out("DEBUG - deploy Folder location = " + deployLocation);
        }
        logger.log(Level.FINE, "Jboss deploy location: " + deployLocation);
        if (deployLocation.isDirectory()) {
            return deployLocation.listFiles(new DeploymentFilter(deploymentType));
        }
        return null;
    }

    /**
     * Returns the server.xml file of the first SAR whose jboss-service.xml declares
     * JBOSSWEB_MBEAN_NAME, or null.
     */
    public File verifyJBossWebSAR() {
        File[] sarList = getTopLevelDeployments(JBossDeploymentType.SAR);
        if ((sarList != null) && (sarList.length > 0)) {
            for (int i = 0; i < sarList.length; i++) {
                String name = sarList[i].getName().toUpperCase();
                // The name was upper-cased, so the prefix test ignores case:
                // "jbossweb-tomcat55.sar" and "jboss-web.deployer" both pass.
                if (name.startsWith("JBOSSWEB") || name.startsWith("JBOSS-WEB")) {
                    JBossSARDeployment sarD = new JBossSARDeployment(sarList[i]);
                    File mbeanConfigFile = sarD.getMetaInfConfigFile("jboss-service.xml");
                    File serverXmlFile = sarD.getContentFile("server.xml");
                    // Both files exist only for an unpacked SAR directory, because
                    // JBossSARDeployment returns null for archives.
                    if ((mbeanConfigFile != null) && (serverXmlFile != null)) {
                        if (isVerbose) {
                            JBossContainerInformation.out("DEBUG - mbeanConfigFile="
                                    + mbeanConfigFile.getPath());
                            JBossContainerInformation.out("DEBUG - serverXmlFile="
                                    + serverXmlFile.getPath());
                        }
                        logger.log(Level.FINER, "mbeanConfigFile=" + mbeanConfigFile.getPath());
                        logger.log(Level.FINER, "serverXmlFile=" + serverXmlFile.getPath());

                        // A parse error is caught for this entry alone, so the loop goes on to the
                        // next SAR instead of ending the search.
                        MBeanConfigParser mbParser = new MBeanConfigParser(mbeanConfigFile);
                        try {
                            Map mbMap = mbParser.parseMBeans();
                            if (isVerbose) {
                                JBossContainerInformation.out("DEBUG - mbeanMap = " + mbMap);
                            }
                            logger.log(Level.FINER, "mbeanMap = " + mbMap);
                            if (mbMap.containsKey(JBOSSWEB_MBEAN_NAME)) {
                                return serverXmlFile;
                            }
                        } catch (InvalidDescriptorException e) {
                            if (isVerbose) {
                                JBossContainerInformation.out("DEBUG - Couldn't parse mbean; Reason: "
                                        + e.getLocalizedMessage());
                            }
                            logger.log(Level.FINE, "Couldn't parse mbean; Reason: "
                                    + e.getLocalizedMessage());
                        }
                    }
                }
            }
            // This pass ignores names, so a SAR under any name can still match; entries already
            // tried in the first pass are parsed again.
            logger.log(Level.FINEST, "Hunting all the SAR deployables for searching 'jbossweb'");
            for (int i = 0; i < sarList.length; i++) {
                JBossSARDeployment sarD = new JBossSARDeployment(sarList[i]);
                File mbeanConfigFile = sarD.getMetaInfConfigFile("jboss-service.xml");
                File serverXmlFile = sarD.getContentFile("server.xml");
                if ((mbeanConfigFile != null) && (serverXmlFile != null)) {
                    if (isVerbose) {
                        JBossContainerInformation.out("DEBUG - mbeanConfigFile="
                                + mbeanConfigFile.getPath());
                        JBossContainerInformation.out("DEBUG - serverXmlFile="
                                + serverXmlFile.getPath());
                    }
                    logger.log(Level.FINEST, "mbeanConfigFile=" + mbeanConfigFile.getPath());
                    logger.log(Level.FINEST, "serverXmlFile=" + serverXmlFile.getPath());

                    MBeanConfigParser mbParser = new MBeanConfigParser(mbeanConfigFile);
                    try {
                        Map mbMap = mbParser.parseMBeans();
                        if (mbMap.containsKey(JBOSSWEB_MBEAN_NAME)) {
                            return serverXmlFile;
                        }
                    } catch (InvalidDescriptorException e) {
                        logger.log(Level.FINE,
                                "Couldn't locate/parse 'jbossweb' config; Reason: "
                                        + e.getLocalizedMessage());
                    }
                }
            }
            // Reached only when neither pass found a match; the method then falls through to
            // return null.
            logger.log(
                    Level.FINE,
                    "Couldn't locate/parse 'jbossweb' config after repeated attempts. On of the reasons could be - the 'jbossweb-tomcat55.sar' is archived while we expect it to be a folder. You may unzip the SAR file, extracting the contents to the like named SAR in the 'deploy' folder and retry.");
            if (isVerbose) {
                JBossContainerInformation.out("DEBUG - Couldn't find mbean after repeated attempts.");
            }
        } else {
            // The deploy location gave no SAR entries: it is not a directory, or the listing came
            // back null or empty.
            if (isVerbose) {
                JBossContainerInformation
                        .out("DEBUG - No SAR files could be found in the deploy location.");
            }
            logger.log(Level.FINEST,
                    "No SAR files could be found in the deploy location: " + deployLocation);
        }
        return null;
    }

    /**
     * Returns the jbossws.beans/META-INF/jboss-beans.xml file of a web-services SAR, or null. In
     * the first pass, entries whose upper-cased name starts with "JBOSSWS" are accepted only when
     * the JSE interceptor is declared.
     */
    public File verifyJBossWSSAR() {
        File[] sarList = getTopLevelDeployments(JBossDeploymentType.SAR);
        if ((sarList != null) && (sarList.length > 0)) {
            for (int i = 0; i < sarList.length; i++) {
                String name = sarList[i].getName().toUpperCase();
                if (name.startsWith("JBOSSWS")) {
                    JBossSARDeployment sarD = new JBossSARDeployment(sarList[i]);
                    File mbeanConfigFile = sarD.getMetaInfConfigFile("jboss-service.xml");
                    // File.separator joins the nested path, which getContentFile then resolves
                    // against the SAR directory root.
                    File jbossBeansXmlFile = sarD.getContentFile("jbossws.beans" + File.separator
                            + "META-INF" + File.separator + "jboss-beans.xml");
                    if ((mbeanConfigFile != null) && (jbossBeansXmlFile != null)) {
                        if (isVerbose) {
                            JBossContainerInformation.out("DEBUG - mbeanConfigFile="
                                    + mbeanConfigFile.getPath());
                            JBossContainerInformation.out("DEBUG - jbossBeansXmlFile="
                                    + jbossBeansXmlFile.getPath());
                        }
                        logger.log(Level.FINER, "mbeanConfigFile=" + mbeanConfigFile.getPath());
                        logger.log(Level.FINER, "jbossBeansXmlFile=" + jbossBeansXmlFile.getPath());

                        MBeanConfigParser mbParser = new MBeanConfigParser(mbeanConfigFile);
                        try {
                            Map mbMap = mbParser.parseMBeans();
                            if (isVerbose) {
                                JBossContainerInformation.out("DEBUG - mbeanMap = " + mbMap);
                            }
                            logger.log(Level.FINER, "mbeanMap = " + mbMap);
                            // Unlike the second pass, this pass checks only for the JSE
                            // interceptor, so a prefixed SAR declaring just the EJB interceptors
                            // is found only in the second pass.
                            if (mbMap.containsKey(JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_JSE)) {
                                return jbossBeansXmlFile;
                            }
                        } catch (InvalidDescriptorException e) {
                            if (isVerbose) {
                                JBossContainerInformation.out("DEBUG - Couldn't parse mbean; Reason: "
                                        + e.getLocalizedMessage());
                            }
                            logger.log(Level.FINE, "Couldn't parse mbean; Reason: "
                                    + e.getLocalizedMessage());
                        }
                    }
                }
            }
            logger.log(Level.FINEST, "Hunting all the SAR deployables for searching 'jbossws.sar'");
            for (int i = 0; i < sarList.length; i++) {
                JBossSARDeployment sarD = new JBossSARDeployment(sarList[i]);
                File mbeanConfigFile = sarD.getMetaInfConfigFile("jboss-service.xml");
                File jbossBeansXmlFile = sarD.getContentFile("jbossws.beans" + File.separator
                        + "META-INF" + File.separator + "jboss-beans.xml");
                if ((mbeanConfigFile != null) && (jbossBeansXmlFile != null)) {
                    if (isVerbose) {
                        JBossContainerInformation.out("DEBUG - mbeanConfigFile="
                                + mbeanConfigFile.getPath());
                        JBossContainerInformation.out("DEBUG - jbossBeansXmlFile="
                                + jbossBeansXmlFile.getPath());
                    }
                    logger.log(Level.FINEST, "mbeanConfigFile=" + mbeanConfigFile.getPath());
                    logger.log(Level.FINEST, "jbossBeansXmlFile=" + jbossBeansXmlFile.getPath());

                    MBeanConfigParser mbParser = new MBeanConfigParser(mbeanConfigFile);
                    try {
                        Map mbMap = mbParser.parseMBeans();
                        // Any one of the three interceptor names is enough here.
                        if (mbMap.containsKey(JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_JSE)
                                || mbMap.containsKey(JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_EJB21)
                                || mbMap.containsKey(JBOSSWS_MBEAN_DEPLOYER_INTERCEPTOR_EJB3)) {
                            return jbossBeansXmlFile;
                        }
                    } catch (InvalidDescriptorException e) {
                        logger.log(Level.FINE,
                                "Couldn't locate/parse 'jbossws.sar' config; Reason: "
                                        + e.getLocalizedMessage());
                    }
                }
            }
            // Reached only when neither pass found a match; the method then returns null.
            logger.log(
                    Level.FINE,
                    "Couldn't locate/parse 'jbossws.sar' config after repeated attempts. On of the reasons could be - the 'jbossws.sar' is archived while we expect it to be a folder. You may unzip the SAR file, extracting the contents to the like named SAR in the 'deploy' folder and retry.");
            if (isVerbose) {
                JBossContainerInformation.out("DEBUG - Couldn't find mbean after repeated attempts.");
            }
        } else {
            // The deploy location gave no SAR entries: it is not a directory, or the listing came
            // back null or empty.
            if (isVerbose) {
                JBossContainerInformation
                        .out("DEBUG - No SAR files could be found in the deploy location.");
            }
            logger.log(Level.FINEST,
                    "No SAR files could be found in the deploy location: " + deployLocation);
        }
        return null;
    }
}
