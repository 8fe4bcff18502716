package com.raldevik.util;

/**
 * Names used to map a URL onto the .NET (WCF) service of the product.
 */
public final class WCFConvertUrl
{
    /** The path segment of the product's service under a .NET (WCF) host. */
    public static final String WCF_RALDEVIK_SERVICE = "RaldeVikService.svc";

    private WCFConvertUrl() {} // statics only
}
