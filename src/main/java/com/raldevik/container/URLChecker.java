package com.raldevik.container;

/**
 * Allow WLS's built-in URL checking mechanism to work...
 * this is very WLS-specific, and should not really live here,
 * but once you realize that WLPJSP is very WLS-specific
 * , and Apache will not run this anyway...
 */

public abstract class URLChecker {
    /**
     * Shared key name, so every user refers to the same string.
     */
    public static final String CHECK_URL


         = "checkURL";
}
