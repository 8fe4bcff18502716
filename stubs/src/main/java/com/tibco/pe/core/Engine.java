// Stand-in for com.tibco.pe.core.Engine (TIBCO BusinessWorks 5.8 engine, not on Maven Central): only the props field.
package com.tibco.pe.core;

import java.util.Properties;

/**
 * The process engine; props holds the engine's properties (tibco.env.TIB_HOME, TIBCO_DOMAIN_NAME, ...).
 */
public class Engine {

    public static Properties props = new Properties();
}
