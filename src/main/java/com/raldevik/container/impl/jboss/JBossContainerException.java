/*
 * Checked exception for JBoss container lookups; its constructors mirror Exception's, and the
 * cause form wraps JMX failures.
 */
package com.raldevik.container.impl.jboss;

public class JBossContainerException extends Exception {
    private static boolean _apDoNotTranslate;

    public JBossContainerException() {
    }
    public JBossContainerException(String s) {
        super(s);
    }
    public JBossContainerException(String s, Throwable throwable) {
        super(s, throwable);
    }
    public JBossContainerException(Throwable throwable) {
        super(throwable);
    }
}
