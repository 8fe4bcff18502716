/*
 * Loads a JBossWS beans XML file into a ConfigDocument and reads or changes the port, host and
 * SOAP-address-override properties of its WSServerConfig bean. Every public operation starts with
 * parseBeans, which parses once and caches the document and bean. Each setter edits the bean,
 * which changes the shared DOM, then raises the dirty flag and calls saveToConfigFile. That method
 * rebuilds the document's stream and overwrites the same file it was read from. Debug output goes
 * to standard output while isVerbose is set.
 */
package com.raldevik.container.impl.jboss.jbossws;

import com.raldevik.container.impl.jboss.ConfigDocument;
import com.raldevik.container.impl.jboss.InvalidDescriptorException;
import com.raldevik.container.impl.jboss.JBossWebCatalinaConfigParser;
import com.raldevik.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class JBossWSDeploymentConfigParser {
  @SuppressWarnings("unused")
  private static boolean _apDoNotTranslate;

  /**
   * Static, so one switch covers every instance; it is on by default and gates the System.out
   * debug lines.
   */
  protected static boolean isVerbose = true;
  protected static Logger logger = null;

  public final static String WEB_INF = "WEB-INF";
  public final static String WEB_XML = "web.xml";

  protected final File jbosswsBeansConfigFile;
  
  /**
   * Dirty flag: each setter raises it just before saving, and it is cleared only after a completed
   * write.
   */
  private boolean _isBeingModified;
  /**
   * Stays null until parsing starts; a non-null list tells parseBeans to skip parsing.
   */
  private List beanList;
  private Bean wsServerBean;
  private ConfigDocument jbosswsBeansConfigDoc;
  
  public JBossWSDeploymentConfigParser(File jbosswsBeansConfigFile) {
    if(jbosswsBeansConfigFile == null)
      throw new IllegalArgumentException("The JBossWS beans configuration file specified can't be null.");
    this.jbosswsBeansConfigFile = jbosswsBeansConfigFile;
  }
  
  /**
   * Only a ConfigDocument failure resets beanList to null so that the next call parses again. If
   * the bean lookup throws, beanList remains an empty non-null list and wsServerBean stays null,
   * which the callers' null checks turn into InvalidDescriptorException.
   */
  public List parseBeans() throws InvalidDescriptorException {
    if(beanList == null) {
      beanList = new ArrayList();
      try {
        jbosswsBeansConfigDoc = new ConfigDocument(jbosswsBeansConfigFile);
      } catch (InvalidDescriptorException e) {
        beanList = null;
        throw e;
      }
      wsServerBean = Bean.getWSServerConfigBean(jbosswsBeansConfigDoc);
      beanList.add(wsServerBean);
      if(isVerbose)
        System.out.println("DEBUG JBossWS Server Config Bean: " + wsServerBean);
    }
    
    return beanList;
  }
  
  /**
   * Returns -1 rather than throwing when the property is missing, non-text or not an unsigned
   * integer; a stored "-80", for example, also gives -1.
   */
  public int getWSPort(boolean secure) throws InvalidDescriptorException {
    parseBeans();
    
    String prop = (secure) ? Bean.PROP_WEBSERVICE_SECURE_PORT : Bean.PROP_WEBSERVICE_PORT;
    if(wsServerBean != null) {
      try {
        return wsServerBean.getPropertyValueAsInt(prop);
      } catch (ValueNotAnIntegerException e) {
        if(isVerbose) {
          System.out.println("DEBUG Returning -1 as the property could not be found: " + prop);
          System.out.println("DEBUG Reason: " + e);
        }
        return -1;
      }
    } else
      throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }
  
  /**
   * addProperty overwrites an existing modifySOAPAddress and appends one if it is absent, so
   * repeated calls leave a single property.
   */
  public void enableSOAPAddressOverride() throws InvalidDescriptorException, IOException {
    parseBeans();
    if(wsServerBean != null) {
      wsServerBean.addProperty(Bean.PROP_MDFY_SOAPADDR, Boolean.toString(true));
      _isBeingModified = true;
      saveToConfigFile();
    } else throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }

  public void disableSOAPAddressOverride() throws InvalidDescriptorException, IOException {
    parseBeans();
    if(wsServerBean != null) {
      wsServerBean.addProperty(Bean.PROP_MDFY_SOAPADDR, Boolean.toString(false));
      _isBeingModified = true;
      saveToConfigFile();
    } else throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }
  
  /**
   * Both ports are written as plain decimal strings with no range check and saved together in one
   * write.
   */
  public void setOverridePorts(int webServicePort, int webServiceSecurePort) throws InvalidDescriptorException, IOException {
    parseBeans();
    if(wsServerBean != null) {
      wsServerBean.addProperty(Bean.PROP_WEBSERVICE_PORT, Integer.toString(webServicePort));
      wsServerBean.addProperty(Bean.PROP_WEBSERVICE_SECURE_PORT, Integer.toString(webServiceSecurePort));
      _isBeingModified = true;
      saveToConfigFile();
    } else throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }
  
  public void setOverrideHost(String hostname) throws InvalidDescriptorException, IOException {
    if(hostname == null || hostname.length() < 1)
      throw new IllegalArgumentException("Specified hostname can not be null.");
    parseBeans();
    if(wsServerBean != null) {
      wsServerBean.addProperty(Bean.PROP_WEBSERVICE_HOST, hostname);
      _isBeingModified = true;
      saveToConfigFile();
    } else throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }
  
  /**
   * Removing an absent host changes nothing in the DOM, but the flag is still set, so the file is
   * rewritten.
   */
  public void unsetOverrideHost() throws InvalidDescriptorException, IOException {
    parseBeans();
    if(wsServerBean != null) {
      wsServerBean.removeProperty(Bean.PROP_WEBSERVICE_HOST);
      _isBeingModified = true;
      saveToConfigFile();
    } else throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }
  
  public void resetToAPDefault() throws InvalidDescriptorException, IOException {
    // Parses the default container port strings and delegates, so both overloads set the same four
    // properties.
    resetToAPDefault(Integer.parseInt(JBossWebCatalinaConfigParser.DEFAULT_JBOSS_CONTAINER_PORT), Integer.parseInt(JBossWebCatalinaConfigParser.DEFAULT_JBOSS_CONTAINER_SECURE_PORT));
  }
  
  public void resetToAPDefault(int port, int securePort) throws InvalidDescriptorException, IOException {
    parseBeans();
    if(wsServerBean != null) {
      wsServerBean.addProperty(Bean.PROP_WEBSERVICE_PORT, String.valueOf(port));
      wsServerBean.addProperty(Bean.PROP_WEBSERVICE_SECURE_PORT, String.valueOf(securePort));
      wsServerBean.addProperty(Bean.PROP_WEBSERVICE_HOST, JBossWebCatalinaConfigParser.DEFAULT_JBOSS_CONTAINER_BIND_ADDRESS);
      wsServerBean.addProperty(Bean.PROP_MDFY_SOAPADDR, "true");
      _isBeingModified = true;
      saveToConfigFile();
    } else throw new InvalidDescriptorException("Could not find the bean " + Bean.BEAN_WS_SERVER_CONFIG);
  }

  /**
   * Returns without writing when nothing is flagged. The DOM must be serialized back into the
   * source stream before the copy, or the file would receive the content as first read.
   * FileOutputStream truncates the file before copying, and an exception from the copy leaves the
   * flag set, so a later call tries again.
   */
  public void saveToConfigFile() throws IOException {
    if(!_isBeingModified)
      return;
    if(jbosswsBeansConfigDoc == null)
      throw new IllegalStateException("The ConfigDocument is still not populated.");
    if(isVerbose)
      System.out.println("\n\nSaving to the file: " + jbosswsBeansConfigFile);
    jbosswsBeansConfigDoc.rebuildSourceStreamFromDOM();
    OutputStream out = new FileOutputStream(jbosswsBeansConfigFile);
    FileUtil.copy(jbosswsBeansConfigDoc.getDocumentInstance().getSourceStream(), out, true);
    _isBeingModified = false;
  }
  
  /**
   * Forces parsing so that callers never receive the document while it is still null.
   */
  public ConfigDocument getConfigDocument() throws InvalidDescriptorException {
    parseBeans();
    return jbosswsBeansConfigDoc;
  }
}
