package com.raldevik.commonagent;

import org.w3c.dom.Node;

/**
 *  The Configurator interface should be implemented by ProtocolManagers that wish 
 *  the CommonConfigurator to load their model objects based on the XML rules.  Once
 *  an XML Configurator has read the configuration, it will check to see if any
 *  other Configurators know about the model objects to which the configuration refers.
 *  It will then use the CommonConfigurator to build configuration objects
 *  and delegate the processing to the individual configuration handlers.
 */


public interface CommonConfigurator {

    /**
    * The configuration process is starting and the model needs to know when this
    * happens so the configurator can clear and prepare to re-read.
    */

    public void configurationStart(CommonConfigContext conf);

    /** A configuration must be analyzed and parsed into the relevant model objects. */

    public void configurationRead(CommonConfigContext conf, Node node);

    /** The configuration model objects are processed. */

    public void configurationProcess(CommonConfigContext conf);

    /**
    * The configuration process is ending.  The configuration processing has finished and
    * this also allows the class to cleanup any temporary variables used.
    */

    public void configurationEnd(CommonConfigContext conf);

    /** 
    * Declare completed should be called only by top-level configurators once everyone
    * else has finished the configuration process.
    */

    public void configurationComplete(CommonConfigContext conf);

    /**
    * When a configuration rolls back a reconfiguration, it will call this method so all objects in the
    * configuration have their change actions notified... and the configurator should clear
    * any context it is using to build the configuration.
    */

    public void configurationAbort(CommonConfigContext conf);

}
