// Stand-in for com.tibco.pe.PEVersion (TIBCO BusinessWorks 5.8 engine, not on Maven Central): only getVersion.
package com.tibco.pe;

/**
 * The version of the BusinessWorks process engine stood in for.
 */
public class PEVersion {

    public static String getVersion() {
        return "5.8.0";
    }
}
