package com.raldevik.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Facts about the machine the program runs on.
 */
public final class PlatformObjectUtil
{
    private PlatformObjectUtil() {} // statics only

    /** The IP addresses (Strings, without IPv6 scope) of all network interfaces of this machine. */
    public static List getAllLocalIPAddresses()
    {
        List result = new ArrayList();
        try {
            Enumeration ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                Enumeration addrs = ((NetworkInterface) ifs.nextElement()).getInetAddresses();
                while (addrs.hasMoreElements()) {
                    String ip = ((InetAddress) addrs.nextElement()).getHostAddress();
                    int pct = ip.indexOf('%');
                    if (pct >= 0) ip = ip.substring(0, pct);
                    if (!result.contains(ip)) result.add(ip);
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed: the list stays empty
        }
        return result;
    }
}
