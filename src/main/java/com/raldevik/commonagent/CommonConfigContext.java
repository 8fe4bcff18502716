package com.raldevik.commonagent;

import com.raldevik.util.xml.Namespace;
import com.raldevik.util.xmlaccess.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 *  Context object for the message processing component.  This gatherers errors and warnings and 
 *  holds access points to the action table, configurations and alert service.
 */

public interface CommonConfigContext extends IConfigurationObjectHolder {

    /**
    * Utility method for XPath helper code
    */

    public NodeIterator getNodeIterator(Node root, String exp);

    /**
    * Utility method to report an error to the current configuration being processed
    */

    public void reportError(Node contextNode, Throwable e, String str, Object[] args);

    /**
    * Utility method to report a warning to the current configuration being processed
    */

    public void reportWarning(Node contextNode, Throwable e, String str, Object[] args);

    /**
    * Return the configuration namespace currently in use to build configurations with.
    */

    public String getConfigurationNamespace();

    /**
    * Return the configurator if this class recognizes it for the given configuration
    */

    public CommonConfigurator getConfigurator(String namespace);

    /**
    * Return the alert service if one is currently loaded.  This can return null.
    */

    public Object getAlertService();

    /**
     * Register an action instance
     */

    public void registerAction(CommonAction action); 

    /**
    * Wrapper around the NodeIterator call to implement properly
    */

    public NodeIterator getNodeIterator(Element e1, String s, Namespace ns);

    /**
    * Method to parse an XPath Expression relative to a given element's XPath Context... Not the root
    */

    public XPathExpression parseXPathExpression(Element e1);
    
    /**
    * Put something into the object store to save it...
    */

    public void addToObjectStore(String key, Object object);

    /**
    * Get something from the object store
    */

    public Object getFromObjectStore(String key);

    /**
    * Factory support utility to build a configuration key directly.  This should only be used
    * if the code this is getting called on has been parsed by this interface.  Otherwise, use the
    * utility code in key building somewhere else.
    */

    public ConfigurationObjectKey buildDefinitionKey(IConfigurationObjectType type, String str);

    /**
    * Factory utility to return an implicit reference since factory classes do not have an easy access
    * to the holder.
    */

    public ConfigurationObjectKey buildReferenceKey(IConfigurationObjectType type, String str, Element element);

    /**
    * Utility method to add an implicit reference from an action to a configuration object.
    */

    public void addImplicitReference(CommonAction action, IConfigurationObject xmlGate);

}
