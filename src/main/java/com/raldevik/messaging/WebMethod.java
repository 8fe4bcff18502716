/*
 * Represents an HTTP request method as a fixed set of shared constants plus ad hoc instances for
 * any other name; valueOf maps a name to a constant, ignoring case.
 */
package com.raldevik.messaging;

public final class WebMethod {
    private static final String CLASS = "WebMethod";

    public static final WebMethod DELETE = new WebMethod("DELETE", true);
    public static final WebMethod GET = new WebMethod("GET", true);
    public static final WebMethod POST = new WebMethod("POST", true);
    public static final WebMethod PUT = new WebMethod("PUT", true);
    public static final WebMethod HEAD = new WebMethod("HEAD", true);
    public static final WebMethod OPTIONS = new WebMethod("OPTIONS", true);

    private final String m_name;
    /**
     * True only for the six constants; valueOf creates every other instance with false.
     */
    private final boolean m_standard;

    private WebMethod(String name, boolean standard) {
        m_name = name;
        m_standard = standard;
    }

    /**
     * This WebMethod is one of the main standard enumerated values.
     */
    public boolean isStandard() {
        return m_standard;
    }

    public String getName() {
        return m_name;
    }

    public String toString() {
        return CLASS + ": name=" + m_name;
    }

    /**
     * Standard names return the shared constant, so identity comparison works for them. Any other
     * string, null included, yields a new non-standard instance on each call that keeps its
     * original spelling, so two such results are never the same object.
     */
    public static final WebMethod valueOf(String method) {
        if ("DELETE".equalsIgnoreCase(method)) {
            return DELETE;
        } else if ("GET".equalsIgnoreCase(method)) {
            return GET;
        } else if ("PUT".equalsIgnoreCase(method)) {
            return PUT;
        } else if ("POST".equalsIgnoreCase(method)) {
            return POST;
        } else if ("HEAD".equalsIgnoreCase(method)) {
            return HEAD;
        } else if ("OPTIONS".equalsIgnoreCase(method)) {
            return OPTIONS;
        }
        return new WebMethod(method, false);
    }
}
