package com.raldevik.container.impl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * A JNDI context of a host, made by a test: lookup gives what a test bound in BINDINGS.
 * Used through the system property java.naming.factory.initial.
 */
public class MapInitialContextFactory implements InitialContextFactory {
    /**
     * Shared by every context made here. A binding stays for later tests in the JVM unless it is
     * removed.
     */
    public static final Map BINDINGS = new HashMap();

    public Context getInitialContext(Hashtable environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
                (proxy, method, args) -> {
                    // Only lookup is served; every other Context method does nothing and returns
                    // null.
                    if (method.getName().equals("lookup")) {
                        // toString lets String and Name lookups share one key.
                        String name = args[0].toString();
                        // A name bound to null gives null; only a name that was never bound
                        // throws.
                        if (!BINDINGS.containsKey(name)) {
                            throw new NameNotFoundException(name);
                        }
                        return BINDINGS.get(name);
                    }
                    return null;
                });
    }
}
