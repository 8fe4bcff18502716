package com.raldevik.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Brings URLs to one form, so that two URLs of the same place compare equal:
 * scheme and host in lower case, a host name replaced by its fully qualified
 * name (the local host by the name of this machine), no default port.
 */
public final class UriCanonicalizer
{
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3}|\\*)(\\.(\\d{1,3}|\\*)){3}");
    private static final Pattern IPV6 = Pattern.compile("\\[?[0-9A-Fa-f]*:[0-9A-Fa-f:.]*(%[\\w.]+)?\\]?");

    private static final Set s_doNotCanonicalize = new HashSet();
    private static final Map s_fqnCache = new HashMap();

    private UriCanonicalizer() {} // statics only

    /** The canonical form of the URL text url. */
    public static String canonicalize(String url) throws URISyntaxException
    {
        URI uri = new URI(url);
        String host = uri.getHost();
        if (uri.isOpaque() || host == null) return url;
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase();
        int port = uri.getPort();
        if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) port = -1;
        String newHost = hostToFQN(host).toLowerCase();
        if (isHostIpV6Pattern(newHost) && !newHost.startsWith("[")) newHost = "[" + newHost + "]";
        StringBuffer buf = new StringBuffer();
        if (scheme != null) buf.append(scheme).append(':');
        buf.append("//");
        if (uri.getRawUserInfo() != null) buf.append(uri.getRawUserInfo()).append('@');
        buf.append(newHost);
        if (port != -1) buf.append(':').append(port);
        if (uri.getRawPath() != null) buf.append(uri.getRawPath());
        if (uri.getRawQuery() != null) buf.append('?').append(uri.getRawQuery());
        if (uri.getRawFragment() != null) buf.append('#').append(uri.getRawFragment());
        return new URI(buf.toString()).toString();
    }

    /** Leaves host as it is in canonicalize and hostToFQN (e.g. for a made-up host). */
    public static synchronized void doNotCanonicalize(String host)
    {
        s_doNotCanonicalize.add(host.toLowerCase());
    }

    /** True for localhost, a loopback address or an empty host. */
    public static boolean isLocalHost(String host)
    {
        if (host == null || host.length() == 0 || host.equalsIgnoreCase("localhost")) return true;
        if (isHostIpPattern(host) && host.indexOf('*') < 0) {
            try {
                return InetAddress.getByName(host).isLoopbackAddress();
            } catch (UnknownHostException e) {
                return false;
            }
        }
        return false;
    }

    /** True if host is an IPv4 address (parts may be the wildcard *) or an IPv6 address. */
    public static boolean isHostIpPattern(String host)
    {
        return host != null && (IPV4.matcher(host).matches() || isHostIpV6Pattern(host));
    }

    /** True if host is an IPv6 address, with or without [ ]. */
    public static boolean isHostIpV6Pattern(String host)
    {
        return host != null && host.indexOf(':') >= 0 && IPV6.matcher(host).matches();
    }

    /**
     * The fully qualified name of host (of this machine for a local host); an
     * IP address, a host that cannot be resolved and one marked with
     * doNotCanonicalize are given back as they are.
     */
    public static String hostToFQN(String host)
    {
        boolean local = isLocalHost(host);
        if (!local && isHostIpPattern(host)) return host;
        synchronized (UriCanonicalizer.class) {
            if (s_doNotCanonicalize.contains(host.toLowerCase())) return host;
            String fqn = (String) s_fqnCache.get(host.toLowerCase());
            if (fqn != null) return fqn;
        }
        String fqn;
        try {
            fqn = local ? InetAddress.getLocalHost().getCanonicalHostName()
                        : InetAddress.getByName(host).getCanonicalHostName();
        } catch (UnknownHostException e) {
            fqn = host; // remembered too, so that the lookup is not repeated
        }
        synchronized (UriCanonicalizer.class) {
            s_fqnCache.put(host.toLowerCase(), fqn);
        }
        return fqn;
    }

    /**
     * The IP address of host (of this machine for a local host); host itself
     * if it is already an address or cannot be resolved.
     */
    public static String hostToIp(String host)
    {
        boolean local = isLocalHost(host);
        if (!local && isHostIpPattern(host)) return host;
        try {
            return local ? InetAddress.getLocalHost().getHostAddress()
                         : InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }
}
