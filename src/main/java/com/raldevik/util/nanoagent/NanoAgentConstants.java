/*
 * Holds string constants shared by the agent code: property keys, a genre id prefix, name
 * suffixes, protocol scheme strings and a few fixed names. All are compile-time constants, so the
 * compiler copies their values into the classes that use them. A changed value only takes effect
 * after those classes are recompiled.
 */
package com.raldevik.util.nanoagent;

/**
 * Constants used in the implementation of NanoAgent.
 */
public final class NanoAgentConstants
{

    // property names

    public static final String AP_NANO_HOME = "AP_NANO_HOME";
    public static final String AP_NANO_CONFIG = "AP_NANO_CONFIG";
    public static final String AP_NANO_CONFIG_URL = "AP_NANO_CONFIG_URL";
    public static final String AP_NANO_CONFIG_LABEL = "AP_NANO_CONFIG_LABEL";
    public static final String AP_NANO_LOG_BASEDIR = "AP_NANO_LOG_BASEDIR";
    public static final String AP_NANO_CREATE_LOG_BASEDIR = "AP_NANO_CREATE_LOG_BASEDIR";
    public static final String AP_NANO_ASPNET_APP_PATH = "AP_NANO_ASPNET_APP_PATH";
    public static final String AP_NANO_STARTUP_LOG_LEVEL = "AP_NANO_STARTUP_LOG_LEVEL";
    /**
     * The field name says SIZE_LIMIT but the key text is AP_NANO_MESSAGE_LIMIT_KB; lookups use the
     * text, so search by the value, not the field name.
     */
    public static final String AP_NANO_SIZE_LIMIT_PROPERTY = "AP_NANO_MESSAGE_LIMIT_KB";
    public static final String AP_NANO_DEPTH_LIMIT_PROPERTY = "AP_NANO_MESSAGE_DEPTH_LIMIT";

    /**
     * Keys with the NANOAGENT_ prefix; several mirror an AP_NANO_ key above, such as
     * NANOAGENT_STARTUP_LOG_LEVEL and AP_NANO_STARTUP_LOG_LEVEL.
     */
    public static final String NANOAGENT_CONFIG_FILE =  "NANOAGENT_CONFIG_FILE";
    public static final String NANOAGENT_LOG_BASEDIR =  "NANOAGENT_LOG_BASEDIR";
    public static final String NANOAGENT_CREATE_BASEDIR = "NANOAGENT_CREATE_BASEDIR";
    public static final String NANOAGENT_ASPNET_APP_PATH =  "NANOAGENT_ASPNET_APP_PATH";
    public static final String NANOAGENT_WCF_DOMAIN_NAME = "NANOAGENT_WCF_DOMAIN_NAME";
    public static final String NANOAGENT_STARTUP_LOG_LEVEL =  "NANOAGENT_STARTUP_LOG_LEVEL";
    public static final String NANOAGENT_USE_DETAILED_SERIALIZATION =  "NANOAGENT_USE_DETAILED_SERIALIZATION";
    public static final String NANOAGENT_OPER_UNKNOWN_CONTINUE =  "NANOAGENT_OPER_UNKNOWN_CONTINUE";
    public static final String NANOAGENT_IGNORE_SERVICES_FROM_ASSEMBLY =  "NANOAGENT_IGNORE_SERVICES_FROM_ASSEMBLY";

    /**
     * NANOAGENT_ forms of the two limit keys; as above, the field names differ from the key text.
     */
    public static final String SIZE_LIMIT_PROPERTY = "NANOAGENT_MESSAGE_LIMIT_KB";
    public static final String DEPTH_LIMIT_PROPERTY = "NANOAGENT_MESSAGE_DEPTH_LIMIT";

    /** Prefix for predefined genre ids */
    public static final String GENRE_PREFIX = "urn:com.raldevik.servicegenres:";

    public static final String PORT_TYPE_NAME_SUFFIX = "PortType";
    public static final String BINDING_NAME_SUFFIX = "Binding";
    public static final String SERVICE_NAME_SUFFIX = "Service";
    public static final String PORT_NAME_SUFFIX = "Port";

    /** protocol names */
    public static final String HTTP_PROTOCOL_STR = "http";
    public static final String JMS_PROTOCOL_STR = "apjms";
    // Host part used in JMS queue addresses.
    public static final String JMS_QUEUE_HOST = "jms-server";
    public static final String JMS_QUEUE_BASEADDR = JMS_PROTOCOL_STR+"://"+JMS_QUEUE_HOST+"/";
    public static final String JDBC_PROTOCOL_STR = "apjdbc";
    public static final String JRMP_PROTOCOL_STR = "jrmp";
    public static final String REMOTING_PROTOCOL_STR = "remote";
    public static final String SCA_COMPOSITE_INTERNAL_PROTOCOL_STR = "scacomp";
    public static final String WTC_PROTOCOL_STR = "apwtc";
    /**
     * Unlike the bare scheme strings above, these two already include "://".
     */
    public static final String TUXEDO_CONTAINER_BASEADDR = "tuxedo://";
    public static final String BTMSDK_CONTAINER_BASEADDR = "delegate://";

    /**
     * An alias with the same value, "remote", as REMOTING_PROTOCOL_STR.
     */
    public static final String JBOSS_EJB_PROTOCOL_STR = REMOTING_PROTOCOL_STR;

    /**
     * Two more scheme strings with the same "ap" prefix as apjms, apjdbc and apwtc.
     */
    public static final String ESS_PROTOCOL_STR = "apess";
    public static final String BI_PROTOCOL_STR = "apbi";

    public static final String APOBSERVER_TRANSPORT_NAME = "RaldeVikObservedMessage";
    public static final String APOBSERVER_TRANSPORT_URN = "urn:com.raldevik.transport.observer";

    public static final String LOCALHOST = "localhost";

    public static final String METHOD_INVOCATION_SOAP_FAULT_CODE = "Method.InvocationFault";

    public static final String NANO_OBSERVER_LOGGER_NAME = "com.raldevik.nanoagent.observer.trace";

    public static final String JAXRS_SUB_PROTOCOL_STR = "apjaxrssub";

    /* Utility class; not instantiable */
    private NanoAgentConstants() {

    }

}
