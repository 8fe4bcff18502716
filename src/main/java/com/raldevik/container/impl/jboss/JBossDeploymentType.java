/*
 * A fixed set of deployment kinds, each pairing a display name with the file suffixes that
 * DeploymentFilter matches. The constructor is private, so these five constants are the only
 * instances.
 */
package com.raldevik.container.impl.jboss;

public final class JBossDeploymentType {
    private static boolean _apDoNotTranslate;

    /**
     * ".deployer" entries are also treated as SARs, so both the listing and the searches include
     * them.
     */
    public static final JBossDeploymentType SAR = new JBossDeploymentType("SAR", new String[] {
            ".sar", ".deployer"});

    public static final JBossDeploymentType JAR = new JBossDeploymentType("JAR",
            new String[] {".jar"});

    public static final JBossDeploymentType WAR = new JBossDeploymentType("WAR",
            new String[] {".war"});

    public static final JBossDeploymentType EAR = new JBossDeploymentType("EAR",
            new String[] {".ear"});

    public static final JBossDeploymentType RAR = new JBossDeploymentType("RAR",
            new String[] {".rar"});

    private final String name;

    private final String[] extensions;

    public String toString() {
        return name;
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes the suffixes used by
     * every later filter.
     */
    public String[] getFileExtensions() {
        return extensions;
    }

    private JBossDeploymentType(String name, String[] extensions) {
        this.name = name;
        this.extensions = extensions;
    }
}
