package com.raldevik.container.impl.jboss;

import com.raldevik.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class for parsing the TOMCAT's server.xml configuration
 * file.
 * <P>It provides the functionality of reading multiple connectors
 * (<code>Connector</code> objects) from the file and hence it can
 * be used to determine the target Connector configuration on
 * which the application EARs will be deployed.
 *
 * <P> At the time of instantiation, the file to be parsed
 * must be specified in the form of a <code>File</code> object.
 *
 * @see com.raldevik.container.impl.jboss.Connector
 */
public class JBossWebCatalinaConfigParser
{
    private static boolean _apDoNotTranslate;
	  /**
	   * Copied once at class initialization; later changes to JBossContainerInformation.isVerbose
	   * do not reach this class.
	   */
	  protected static boolean isVerbose = JBossContainerInformation.isVerbose;
	  protected static Logger logger = JBossContainerInformation.logger;

	  public static final String WEB_INF = "WEB-INF";
    public static final String WEB_XML = "web.xml";
   
    static final String TAGNAME_SERVICE = "Service";
    static final String TAGNAME_CONNECTOR = "Connector"; // there can be multiple occurrences of 'Connector' tags
   
		/**
     * DEFAULT_JBOSS_CONTAINER_PORT is the default port used during the creation of the default
     * <code>Connector</code>; SYSPROP_JBOSS_CONTAINER_PORT is the name of the optional
     * System Property which can be used to specify that port.
     */
    public static final String DEFAULT_JBOSS_CONTAINER_PORT = "9871";
    public static final String SYSPROP_JBOSS_CONTAINER_PORT = "com.raldevik.container.impl.jboss.serverPort";

    public static final String DEFAULT_JBOSS_CONTAINER_SECURE_PORT = "9872";
    public static final String SYSPROP_JBOSS_CONTAINER_SECURE_PORT = "com.raldevik.container.impl.jboss.serverSecurePort";
   
   	/**
     * DEFAULT_JBOSS_CONTAINER_BIND_ADDRESS is the default bind address to use for the default JBoss Connector
     */
    public static final String DEFAULT_JBOSS_CONTAINER_BIND_ADDRESS = "${jboss.bind.address}";
   
   /**
    * A <code>File</code> object representing the JBoss Web Container configuration
    * file (e.g. "server.xml").
    */
    protected final File JBossWebServerXmlConfigFile;

    /**
     * The factory to be used to provide instances of <code>Connector</code> during
     * parsing of the TOMCAT configuration..
     */
    protected final ConnectorFactory connectorFactory;

    /**
     * The flag which indicates whether the configuration is being modified
     */
    private boolean _isBeingModified;

    /**
     * Keyed by protocol, "HTTP/1.1" or "AJP/1.3"; each value is an ArrayList of Connector. Null
     * until the first successful parse.
     */
    private Map connectorMap; // connectors keyed by protocol
    private ConfigDocument configDoc;

   /**
    * Instantiates a new JBossCatalinaConfigParser with the given
    * File object pointing to the configuration on the system; and
    * the default <code>ConnectorFactory</code>.
    *
    * @param serverXmlConfigFile the <code>File</code> object representing the JBossWebContainer's
    * configuration file; can not be null
    */
    public JBossWebCatalinaConfigParser(File serverXmlConfigFile)
    {
        this(serverXmlConfigFile, DefaultConnectorFactory.getInstance());
    }
   
   /**
    * Instantiates a new JBossCatalinaConfigParser with the given
    * File and ConnectorFactory objects.
    * @param serverXmlConfigFile the <code>File</code> object representing the JBossWebContainer's
    * configuration file; can not be null
    * @param conFactory the <code>ConnectorFactory</code> implementation the parser will
    * use when instantiating new <code>Connector</code>.
    */
    public JBossWebCatalinaConfigParser(File serverXmlConfigFile, ConnectorFactory conFactory)
    {
        if (serverXmlConfigFile == null)
            throw new IllegalArgumentException("The configuration file specified can't be null.");
        JBossWebServerXmlConfigFile = serverXmlConfigFile;
        connectorFactory = conFactory;
    }

    /**
     * Parses the configuration file.
     *
     * @return a Map of the all the Connectors parsed, keyed by their protocols;
     * Map will be empty if no Connector exists.
     * @throws InvalidDescriptorException if the configuration file does not follow the
     * DTD structure expected by the parser
     * @see com.raldevik.container.impl.jboss.Connector
     */
    public Map parseConnectors() throws InvalidDescriptorException
    {
        // Parsing happens once; later calls return the cached map, so edits made through this
        // parser are seen by every later query without rereading the file.
        if (connectorMap == null)
        {
            connectorMap = new HashMap();

            try
            {
                configDoc = new ConfigDocument(JBossWebServerXmlConfigFile);
            }
            catch (InvalidDescriptorException ide)
            {
                // Clears the cache again so a later call retries the parse instead of returning an
                // empty map as if the file had no connectors.
                connectorMap = null;
                throw ide;
            }
            NodeList nList = configDoc.getAllChildElementsOfRootByTagName(TAGNAME_SERVICE);
            if (isVerbose)
               JBossContainerInformation.out("DEBUG ** "+"Number of markups <Service> = " + nList.getLength());
            // Only the first <Service> element is read; connectors of any further services are
            // neither listed nor modified.
            Element service = (Element)nList.item(0);
            NodeList connectorElements = ConfigDocument.getAllChildElementsByTagName(service, TAGNAME_CONNECTOR);
            for (int i = 0; i < connectorElements.getLength(); i++)
            {
                if (isVerbose) {
                   JBossContainerInformation.out("DEBUG "+"Connector Element: "
                        + connectorElements.item(i).getLocalName()
                        + ", Port =" + ((Element)connectorElements.item(i)).getAttribute("port"));
                }
                Connector con = connectorFactory.createConnector((Element)connectorElements.item(i));
                // The default factory returns null for a connector whose attributes fail to load,
                // such as a port of "${port}", so one bad element is skipped rather than failing
                // the whole parse.
                if (con == null) // connector could not be instantiated
                   continue;
                String conProtocol = con.getProtocol();
                // Connectors are grouped per protocol in document order, so the "first" connector
                // in the port getters is the first matching one in the file.
                if (connectorMap.get(conProtocol) == null)
                   connectorMap.put(conProtocol, new ArrayList());

                ArrayList conList = (ArrayList) connectorMap.get(conProtocol);
                conList.add(con);
                if (isVerbose) {
                   JBossContainerInformation.out("DEBUG "+"Added to map : " + con
                        + ", prot=" + con.getProtocol());
                }
            }
        }
        // This is the live internal map, not a copy; callers that add or remove entries change
        // what the other methods see, and the DOM is not updated to match.
        return connectorMap;
    }

    /**
     * Returns the port for the Http/1.1 non secure Connector; if multiple
     * connectors exists on the same protocol, it returns the value of the
     * first non secure connector detected by the system. If no non-secure
     * <code>Connector</code> is found in the configuration file, returns -1.
     *
     * @return HttpNonSecurePort
     * @throws InvalidDescriptorException if the configuration file does not follow the
     * DTD structure expected by the parser
     * @see com.raldevik.container.impl.jboss.Connector
     */
    public int getHttp11NonSecurePort() throws InvalidDescriptorException
    {
        this.parseConnectors();
        // -1 means no non-secure HTTP/1.1 connector exists; AJP connectors are never returned.
        int HTTP11NonSecurePort = -1;
        Connector con;
        ArrayList conList = (ArrayList)connectorMap.get("HTTP/1.1") ;
        if (conList == null)
            return HTTP11NonSecurePort;
        for (Iterator iterator = conList.iterator(); iterator.hasNext();)
        {
            con = (Connector)iterator.next();
            if (isVerbose)
               JBossContainerInformation.out("DEBUG "+"MAP con = " + con);
            if (con != null && !con.isSecure())
               return con.getPort();
        }
        return HTTP11NonSecurePort;
    }

    /**
     * Returns the Port # for the Http/1.1 secure Connector; if multiple
     * connectors exists on the same protocol, it returns the value of the
     * first secure connector detected by the system. If no secure
     * <code>Connector</code> is found in the configuration file, returns -1.
     *
     * @return Http11SecurePort if it exists; -1 otherwise
     * @throws InvalidDescriptorException if the configuration file does not follow the
     * DTD structure expected by the parser
     * @see com.raldevik.container.impl.jboss.Connector
     */
    public int getHttp11SecurePort() throws InvalidDescriptorException
    {
        this.parseConnectors();
        int HTTP11SecurePort = -1;
        Connector con;
        ArrayList conList = (ArrayList)connectorMap.get("HTTP/1.1") ;
        if (conList == null)
            return HTTP11SecurePort;

        for (Iterator iterator = conList.iterator(); iterator.hasNext();)
        {
            con = (Connector)iterator.next();
            if (isVerbose)
               JBossContainerInformation.out("DEBUG "+"MAP sec-con = " + con);
            if (con != null && con.isSecure())
               return con.getPort();
        }
        return HTTP11SecurePort;
    }

    /**
     * Get a List of HTTP/1.1 non-secure connectors.
     *
     * @param nonSecureConnectors the non-null List to which the non-secure
     * connectors to be added.
     * @throws InvalidDescriptorException if there's error parsing the connectors.
     */
    public void getHttp11NonSecureConnectors(List nonSecureConnectors) throws InvalidDescriptorException
    {
        if (nonSecureConnectors == null)
            throw new IllegalArgumentException("The target List can not be null.");
        this.parseConnectors();
        Connector con;
        ArrayList conList = (ArrayList)connectorMap.get("HTTP/1.1") ;
        if (conList == null)
            return;
        // Matching connectors are appended; the caller's list is not cleared first.
        for (Iterator iterator = conList.iterator(); iterator.hasNext();)
        {
            con = (Connector)iterator.next();
            if (isVerbose)
               JBossContainerInformation.out("DEBUG "+"MAP nonsec-con = " + con);
            if (con != null && !con.isSecure())
               nonSecureConnectors.add(con);
        }
    }

    /**
     * Get a List of HTTP/1.1 secure connectors.
     *
     * @param secureConnectors the non-null List to which the secure
     * connectors to be added.
     * @throws InvalidDescriptorException if there's error parsing the connectors.
     */
    public void getHttp11SecureConnectors(List secureConnectors) throws InvalidDescriptorException
    {
        if (secureConnectors == null)
            throw new IllegalArgumentException("The target List can not be null.");
        this.parseConnectors();
        Connector con;
        ArrayList conList = (ArrayList)connectorMap.get("HTTP/1.1") ;
        if (conList == null)
            return;
        for (Iterator iterator = conList.iterator(); iterator.hasNext();)
        {
            con = (Connector)iterator.next();
            if (isVerbose)
               JBossContainerInformation.out("DEBUG "+"MAP sec-con = " + con);
            if (con != null && con.isSecure())
               secureConnectors.add(con);
        }
    }

    /**
     * Checks whether the configuration has been modified. If it has been
     * modified, please call saveToConfigFile() to save the configuration.
     </br>
     * @returns true if being modified; false otherwise.
     */
    public boolean isBeingModified()
    {
        return _isBeingModified;
    }

   /**
    * Removes all the secure connectors. Please note that if the only HTTP
    * connector in the configuration file is secure, this method will
    * remove that and the configuration will contain no HTTP connector
    * afterwards. In that case, the only way to get back to the original
    * state is to reset the original file.
    */
    public void removeAllSSLConnectors() throws InvalidDescriptorException
    {
        removeHTTPConnectorsInternal(true);
    }

   /**
    * Removes all the NON-secure connectors. Please note that if the only HTTP
    * connector in the configuration file is non-secure, this method will
    * remove that and the configuration will contain no HTTP connector
    * afterwards. In that case, the only way to get back to the original
    * state is to reset the original file.
    */
    public void removeAllHTTPNonSecureConnectors() throws InvalidDescriptorException
    {
        removeHTTPConnectorsInternal(false);
    }

    /**
     * Reset the existing HTTP connector configuration to the default Plugin setup.
     * The default is configuration is the single non-secure plugin HTTP connector
     * configuration with port being 9871.
     * <P> If the configuration is being modified (e.g. HTTP connectors being removed),
     * an exception will be thrown.
     *
     * @throws ConcurrentModificationException if the configuration is being modified.
     * @throws IOException if there's an I/O error
     * @see #removeAllSSLConnectors()
     * @see #removeAllHTTPNonSecureConnectors()
     * @see #isBeingModified()
     */
    public void resetToAPDefault() throws InvalidDescriptorException, IOException
    {
        resetToAPDefault(Integer.parseInt(DEFAULT_JBOSS_CONTAINER_PORT));
    }

    /**
     * Reset the existing HTTP connector configuration to the default Plugin setup.
     * The default is configuration is the single non-secure plugin HTTP connector
     * configuration with the given port.
     * <P> If the configuration is being modified (e.g. HTTP connectors being removed),
     * an exception will be thrown.
     *
     * @param serverPort the port to be used for configuring the default connector
     * during the reset to default..
     * @throws ConcurrentModificationException if the configuration is being modified.
     * @throws IOException if there's an I/O error
     * @see #removeAllSSLConnectors()
     * @see #removeAllHTTPNonSecureConnectors()
     * @see #isBeingModified()
     */
    public void resetToAPDefault(int serverPort) throws InvalidDescriptorException, IOException
    {
        // Only one pending modification is allowed at a time; the flag is cleared only by
        // saveToConfigFile.
        if (_isBeingModified)
            throw new ConcurrentModificationException("The configuration already being modified. Please save the configuration before further modification.");
        parseConnectors();
        boolean found = false;
        Element serviceElement = (Element)configDoc.getAllChildElementsOfRootByTagName(TAGNAME_SERVICE).item(0);

        ArrayList httpConnectors = (ArrayList)connectorMap.get("HTTP/1.1");
        Connector httpConn;
        if (httpConnectors != null && httpConnectors.size() > 0)
        {
            // Every HTTP/1.1 connector is removed, secure or not, from both the map list and the
            // service element so the two stay in step; AJP connectors are left in place.
            for (Iterator iterator = httpConnectors.iterator(); iterator.hasNext();)
            {
                httpConn = (Connector)iterator.next();
                _isBeingModified = true;
                iterator.remove();
                ConfigDocument.removeChildElement(serviceElement, httpConn.getDOMElement());
                if (isVerbose)
                   JBossContainerInformation.out("DEBUG "+"Removed connector : " + httpConn
                        + ", prot=" + httpConn.getProtocol());
            }
        }
        if (!found) // no connector exists with the specified port. Add one.
        {
            if (httpConnectors == null)
            {
                httpConnectors = new ArrayList();
                connectorMap.put("HTTP/1.1", httpConnectors);
            }
            _isBeingModified = true;
            // The new element carries the given port and the default attributes. For serverPort
            // 8080 the file ends up with a single non-secure HTTP/1.1 connector on port 8080.
            Connector defCon = new JBossCatalinaConnector(configDoc.getXMLDocument(), serverPort);
            ConfigDocument.appendChildElement(serviceElement, defCon.getDOMElement());
            httpConnectors.add(defCon);
        }
        if (isVerbose && !_isBeingModified)
           JBossContainerInformation.out("DEBUG "+"server.xml file not modified.");
        // Unlike the remove and add methods, a reset writes the file itself, so no separate
        // saveToConfigFile call is needed.
        saveToConfigFile();
    }

    private void removeHTTPConnectorsInternal(boolean secure) throws InvalidDescriptorException
    {
        if (_isBeingModified)
            throw new ConcurrentModificationException("The configuration already being modified. Please save the configuration before further modification.");
        parseConnectors();
        ArrayList httpConnectors = (ArrayList)connectorMap.get("HTTP/1.1");
        if (httpConnectors == null || httpConnectors.size() == 0)
            return;
        // The flag is set even when no connector matches, so the next save rewrites the file with
        // the same connectors; it stays clear only when there are no HTTP/1.1 connectors at all.
        _isBeingModified = true;
        Element serviceElement = (Element)configDoc.getAllChildElementsOfRootByTagName(TAGNAME_SERVICE).item(0);
        NodeList beforeList = ConfigDocument.getAllChildElementsByTagName(serviceElement, TAGNAME_CONNECTOR);
        if (isVerbose)
           JBossContainerInformation.out("\nNumber of nodes before DELETE = " + beforeList.getLength());
        Connector httpConn;
        for (Iterator iterator = httpConnectors.iterator(); iterator.hasNext();)
        {
            httpConn = (Connector)iterator.next();
            // Changes stay in memory until saveToConfigFile is called.
            if (httpConn.isSecure() == secure)
            {
               iterator.remove();
               ConfigDocument.removeChildElement(serviceElement, httpConn.getDOMElement());
               if (isVerbose)
                  JBossContainerInformation.out("DEBUG "+"Removed connector : " + httpConn
                       + ", prot=" + httpConn.getProtocol());
            }
        }
        beforeList = ConfigDocument.getAllChildElementsByTagName(serviceElement, TAGNAME_CONNECTOR);
        if (isVerbose)
       JBossContainerInformation.out("\nNumber of nodes after DELETE = " + beforeList.getLength());
    }

    /**
     * Adds Connectors to the configuration.
     * This method will fail if any of the instances is not of
     * type <code>Connector</code>.
     *
     * @param inputConnList the list of <code>Connector</code> instances
     * to be added to the configuration
     * @param overWriteExisting whether the existing connectors with the same port can be
     * overwritten (within the same protocol).
     * @throws InvalidDescriptorException if the configuration file does not follow the
     * DTD structure expected by the parser
     * @see com.raldevik.container.impl.jboss.Connector
     */
    public void addConnectors(List inputConnList, boolean overWriteExisting) throws InvalidDescriptorException
    {
        if (_isBeingModified)
            throw new ConcurrentModificationException("The configuration already being modified. Please save the configuration before further modification.");
        parseConnectors();
        // Every element is checked before the flag is set, so a list with a foreign or null entry
        // leaves the parser unmodified and free for another change.
        verifyConnectorInstances(inputConnList);
        _isBeingModified = true;
        Element serviceElement = (Element)configDoc.getAllChildElementsOfRootByTagName(TAGNAME_SERVICE).item(0);
        NodeList beforeList = ConfigDocument.getAllChildElementsByTagName(serviceElement, TAGNAME_CONNECTOR);
        if (isVerbose)
           JBossContainerInformation.out("\nNumber of nodes before ADD = " + beforeList.getLength());
        for (Iterator itr1 = inputConnList.iterator(); itr1.hasNext();)
        {
            Connector inputConn, existingConnector;
            inputConn = (Connector)itr1.next();

            if (connectorMap.get(inputConn.getProtocol()) == null)
            {
               connectorMap.put(inputConn.getProtocol(), new ArrayList());
            }
            ArrayList existingConnList = (ArrayList)connectorMap.get(inputConn.getProtocol());
            // Uses the list's equals check, so adding a Connector that is already listed changes
            // nothing.
            if (existingConnList.contains(inputConn)) // No need to add an existing connector
               continue;

            boolean found = false;
            for (Iterator itr2 = existingConnList.iterator(); itr2.hasNext();)
            {
               existingConnector = (Connector)itr2.next();
               // Only the first existing connector with the same port in the same protocol is
               // considered. With an HTTP/1.1 connector on 8080 and an input on 8080,
               // overWriteExisting false skips the input and true replaces the old element with
               // the new one.
               if (existingConnector.getPort() == inputConn.getPort())
               {
                  found = true;
                  if (overWriteExisting)
                  {
                     itr2.remove();
                     ConfigDocument.removeChildElement(serviceElement, existingConnector.getDOMElement());
                  }
                  break;
               }
            }

            if (!found || (found && overWriteExisting))
            {
               existingConnList.add(inputConn);
               // Appended at the end of both the service element and the protocol list, so it
               // comes after existing connectors in the order the port getters scan.
               ConfigDocument.appendChildElement(serviceElement, inputConn.getDOMElement());
               if (isVerbose)
                  JBossContainerInformation.out("DEBUG "+"Added to map : " + inputConn
                       + ", port=" + inputConn.getProtocol());
            }
        }
        beforeList = ConfigDocument.getAllChildElementsByTagName(serviceElement, TAGNAME_CONNECTOR);
        if (isVerbose)
           JBossContainerInformation.out("\nNumber of nodes aftere ADD = " + beforeList.getLength());
    }

    private void verifyConnectorInstances(List connectors)
        throws IllegalArgumentException
    {
        for (Iterator iterator = connectors.iterator(); iterator.hasNext();)
        {
            Object connObj = iterator.next();
            // A null entry fails this check too and is rejected.
            if (!(connObj instanceof com.raldevik.container.impl.jboss.Connector))
                throw new IllegalArgumentException("The list specified doesn't contain elements of type 'Connector'.");
        }
    }

    /**
     * Saves the updated configuration to the file.
     * @throws IOException if there's an I/O error
     * @throws IllegalStateException if the ConfigDocument has not bee populated yet.
     */
    public void saveToConfigFile() throws IOException
    {
         // Nothing is written unless a modification is pending, so calling this after an unchanged
         // parse leaves the file untouched.
         if (!_isBeingModified)
             return;

         if (configDoc == null)
             throw new IllegalStateException("The ConfigDocument is still not populated.");
         if (isVerbose)
            JBossContainerInformation.out("\n\nSaving to the file: " + JBossWebServerXmlConfigFile);
         Element serviceElement = (Element)configDoc.getAllChildElementsOfRootByTagName(TAGNAME_SERVICE).item(0);
         NodeList beforeList = ConfigDocument.getAllChildElementsByTagName(serviceElement, TAGNAME_CONNECTOR);
         if (isVerbose)
            JBossContainerInformation.out("\nNumber of nodes to be SAVED = " + beforeList.getLength());

         configDoc.rebuildSourceStreamFromDOM();
         OutputStream out = new FileOutputStream(JBossWebServerXmlConfigFile);
         FileUtil.copy(configDoc.getDocumentInstance().getSourceStream(), out, true);
         // Cleared only after the copy completes, so an IOException leaves the change marked
         // pending and a later save writes it again.
         _isBeingModified = false;
    }

    /**
     * Returns the lazy-loaded ConfigDocument instance, parsing the
     * connectors first if that has not been done yet.
     *
     * @returns <code>ConfigDocument</code> instance
     * @see #parseConnectors
     */
    public ConfigDocument getConfigDocument() throws InvalidDescriptorException
    {
     	  // Forces the parse so configDoc is set before it is returned.
     	  parseConnectors();
        return configDoc;
    }

    /**
     * True when any HTTP/1.1 connector is secure; AJP connectors are not considered.
     */
    public boolean isSSLEnabled() throws InvalidDescriptorException
    {
         this.parseConnectors();
         Connector httpConn;
         ArrayList list = (ArrayList)connectorMap.get("HTTP/1.1");
         if (list == null)
             return false;
          for (Iterator iterator = list.iterator(); iterator.hasNext();)
          {
             httpConn = (Connector)iterator.next();
             if (httpConn != null && httpConn.isSecure())
                 return true;
          }
         return false;
    }

   /**
    * Stateless singleton used by the one-argument constructor.
    */
   public static final class DefaultConnectorFactory implements ConnectorFactory
   {
        static final ConnectorFactory _instance = new DefaultConnectorFactory();
        private DefaultConnectorFactory() { }

         public static final ConnectorFactory getInstance()
         {
             return _instance;
         }

        public Connector createConnector(Element connectorDOMElement)
        {
            Connector newCon = new JBossCatalinaConnector(connectorDOMElement);
            try
            {
                newCon.lazyLoad();
                return newCon;
            }
            catch (InvalidDescriptorException e)
            {
               // Logged at FINEST only; the caller sees just the null and skips the element.
               logger.log(Level.FINEST,"Connector could not be instantiated due to the exception: "+e.getLocalizedMessage());
               if (isVerbose) {
                  JBossContainerInformation.out("DEBUG ** Connector could not be instantiated due to the exception: ");
                  e.printStackTrace(JBossContainerInformation._out);
               }
              return null;
            }
        }
    }

    static final class JBossCatalinaConnector implements Connector
    {
        public static final String SCHEME_HTTP = "http";
        static final String TAGNAME_PROTOCOL = "protocol";
        static final String TAGNAME_SSL_PROTOCOL = "sslProtocol";
        static final String TAGNAME_REDIRECT_PORT = "redirectPort";
        static final String TAGNAME_PORT = "port";
        static final String TAGNAME_SECURE = "secure";
        static final String TAGNAME_ADDRESS = "address";
        static final String TAGNAME_SSL_ENABLED = "sslEnabled";
        static final String TAGNAME_MAX_THREADS = "maxThreads";
        static final String TAGNAME_MAX_HTTP_HDR_SIZE = "maxHttpHeaderSize";
        static final String TAGNAME_EMPTY_SS_PATH = "emptySessionPath";
        static final String TAGNAME_ENABLE_LOOKUPS = "enableLookups";
        static final String TAGNAME_ACCEPT_COUNT = "acceptCount";
        static final String TAGNAME_CONN_TOUT = "connectionTimeout";
        static final String TAGNAME_DISABLE_UPLOAD_TOUT = "disableUploadTimeout";
        static final String TAGNAME_DISABLE_KEEP_ALIVE = "maxKeepAliveRequests";

        /**
         * Stays -1 until the element has been loaded.
         */
        private int port = -1;
        private int redirectPort = -1;
        private String protocol = "HTTP/1.1";
        private String sslProtocol = null;
        private boolean isSecure = false;
        private String address;
        private boolean isLoaded = false;

        JBossCatalinaConnector(Document ownerDoc)
        {
            this(ownerDoc, Integer.parseInt(DEFAULT_JBOSS_CONTAINER_PORT));
        }

        /**
         * Builds a detached Connector element on ownerDoc; the caller has to append it to the
         * service element.
         */
        JBossCatalinaConnector(Document ownerDoc, int serverPort)
        {
            this(ownerDoc.createElement(TAGNAME_CONNECTOR));
            connectorElement.setAttribute(TAGNAME_PORT, String.valueOf(serverPort));
            // The placeholder is written literally; this class never expands it.
            connectorElement.setAttribute(TAGNAME_ADDRESS, DEFAULT_JBOSS_CONTAINER_BIND_ADDRESS);
            connectorElement.setAttribute(TAGNAME_MAX_THREADS,"250");
            connectorElement.setAttribute(TAGNAME_MAX_HTTP_HDR_SIZE,"8192");
            connectorElement.setAttribute(TAGNAME_EMPTY_SS_PATH,"true");
            connectorElement.setAttribute(TAGNAME_PROTOCOL, "HTTP/1.1");
            connectorElement.setAttribute(TAGNAME_ENABLE_LOOKUPS,"false");
            connectorElement.setAttribute(TAGNAME_REDIRECT_PORT,"8443");
            connectorElement.setAttribute(TAGNAME_ACCEPT_COUNT,"100");
            connectorElement.setAttribute(TAGNAME_CONN_TOUT,"20000");
            connectorElement.setAttribute(TAGNAME_DISABLE_UPLOAD_TOUT,"true");
            connectorElement.setAttribute(TAGNAME_DISABLE_KEEP_ALIVE, "-1");
            try
            {
                // A load failure is ignored. With a negative serverPort such as -1 the text "-1"
                // fails the leading-digit check, so the connector keeps port -1 while its element
                // still carries "-1".
                this.lazyLoad();
            }
            catch (InvalidDescriptorException ide)
            {
               //ignore
            }
        }

        public JBossCatalinaConnector(Element connectorElement)
        {
            this.connectorElement = connectorElement;
        }

        public final JBossCatalinaConnector populate() throws InvalidDescriptorException
        {
            // DOM getAttribute returns an empty string for an absent attribute, so the
            // empty-string tests below, not the null checks, are what detect a missing one.
            String protocolName = connectorElement.getAttribute(TAGNAME_PROTOCOL);
            if (protocolName != null)
            {
                // Matching is by upper-cased prefix, so "ajp/1.3" maps to "AJP/1.3"; an empty or
                // unrecognised value, such as a class name, keeps the default "HTTP/1.1".
                if (protocolName.toUpperCase().startsWith("HTTP/1.1"))
                    this.protocol = "HTTP/1.1";
                else if (protocolName.toUpperCase().startsWith("AJP/1.3"))
                    this.protocol = "AJP/1.3";
            }
            // JBOSS Specific:
            String address = connectorElement.getAttribute(TAGNAME_ADDRESS);
            if (address != null && !address.equals(""))
            {
               this.address = address;
            }
            // End JBoss Specific

            if (isVerbose)
               JBossContainerInformation.out("DEBUG ** "+"Prot=" + protocol);

            String sslProtocolName = connectorElement.getAttribute(TAGNAME_SSL_PROTOCOL);
            if (sslProtocolName != null && !sslProtocolName.equals(""))
            {
                this.sslProtocol = sslProtocolName;
            }
            if (isVerbose)
               JBossContainerInformation.out("DEBUG ** "+"this.sslProtocol=" + sslProtocol);

            // sslEnabled wins over secure; secure is read only when sslEnabled is absent or empty.
            // Only true, on or yes, in any case, count as secure; any other value, including "1",
            // leaves the connector non-secure.
            String sslEnabled = connectorElement.getAttribute(TAGNAME_SSL_ENABLED);
            if (sslEnabled != null && !sslEnabled.equals(""))
            {
                this.isSecure = sslEnabled.equalsIgnoreCase("true") ||
                         sslEnabled.equalsIgnoreCase("on") ||
                         sslEnabled.equalsIgnoreCase("yes");
            }
            else
            {
               String secure = connectorElement.getAttribute(TAGNAME_SECURE);
               if (secure != null && !secure.equals("") )
               {
                  this.isSecure = secure.equalsIgnoreCase("true") ||
                           secure.equalsIgnoreCase("on") ||
                           secure.equalsIgnoreCase("yes");
               }
            }
            if (isVerbose)
               JBossContainerInformation.out("DEBUG ** "+"this.isSecure=" + isSecure);

            String port = connectorElement.getAttribute(TAGNAME_PORT);
            // The port must start with a digit; a placeholder such as "${port}" or a negative
            // number throws here.
            if (port != null && !port.equals("") && Character.isDigit(port.charAt(0)))
                this.port = Integer.parseInt(port);
            else
                throw new InvalidDescriptorException("Invalid or non-existing 'port' attribute in the connector element.");
            if (isVerbose)
               JBossContainerInformation.out("DEBUG ** "+"this.port=" + this.port);

            
            String redirectPort = connectorElement.getAttribute(TAGNAME_REDIRECT_PORT);
            // redirectPort is optional; when absent or not starting with a digit it stays -1.
            if (redirectPort != null && !redirectPort.equals("") && Character.isDigit(redirectPort.charAt(0)))
                this.redirectPort = Integer.parseInt(redirectPort);

            if (isVerbose)
               JBossContainerInformation.out("DEBUG ** "+"this.redirectPort=" + this.redirectPort);
            return this;
        }

        public int getPort()
        {
            return port;
        }

        public int getRedirectPort()
        {
         return redirectPort;
        }

        public String getProtocol()
        {
            return protocol;
        }

        public String getSslProtocol()
        {
            return this.sslProtocol;
        }

        public boolean isSecure()
        {
            return isSecure;
        }

        public String toString()
        {
            return "[Port=" + port + ", isSecure=" + isSecure + "]";
        }

        public void lazyLoad() throws InvalidDescriptorException
        {
            // isLoaded is set only after populate succeeds, so a failed load leaves the connector
            // unloaded and the next call parses the element again.
            if (isLoaded)
                return;
            populate();
            isLoaded = true;
        }

      /**
      * JBoss Specific method to get the bind address on the Connector
      *
      */
        public String getAddress()
        {
         return address;
        }
        private Element connectorElement;

       /**
        * Returns the DOM Element instance this Connector uses internally.
        *
        * @returns the DOM Element instance
        */
        public Element getDOMElement()
        {
            return connectorElement;
        }
    }
}
