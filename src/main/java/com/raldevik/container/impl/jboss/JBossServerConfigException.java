/*
 * A checked exception for JBoss server configuration failures, offering the four usual Exception
 * constructors for a message, a cause, or both.
 */
package com.raldevik.container.impl.jboss;

public class JBossServerConfigException extends Exception {
    private static boolean _apDoNotTranslate;

    public JBossServerConfigException() {
    }

    public JBossServerConfigException(String message) {
        super(message);
    }

    public JBossServerConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public JBossServerConfigException(Throwable cause) {
        super(cause);
    }
}
