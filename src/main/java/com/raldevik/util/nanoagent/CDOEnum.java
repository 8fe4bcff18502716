/*
 * String constants for message formats, transports, access modes, an unknown marker "-" and the
 * SOAP 1.2 envelope namespace; the class cannot be instantiated.
 */
package com.raldevik.util.nanoagent;

public final class CDOEnum {

    public static String SOAP = "SOAP";
    public static String SOAP_12 = "SOAP1.2";
    public static String XML = "XML";
    public static String UNKNOWN = "-";
    public static String HTTP = "HTTP";
    public static String JMS = "JMS";
    public static String DIRECT_ACCESS = "direct";
    public static String ROUTER_ACCESS = "router";

    public static String SOAP12_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";

    private CDOEnum() { }
}
