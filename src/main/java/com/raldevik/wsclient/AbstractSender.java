package com.raldevik.wsclient;

import com.raldevik.util.Extension;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AbstractSender provides common functionality among Senders, and an implementation for
 * setAuthnMechOpts.  Subclasses should use this as a base class, rather than
 * implementing the raw WSSender interface.
 */
public abstract class AbstractSender implements WSSender
{
    /**
     * Sender log; the FINER and FINEST calls in isPortAvailable check the level first so their
     * message strings are not built when tracing is off.
     */
    private static Logger s_logger = APLogManager.getLogger(AbstractSender.class.getName());

    protected WSSession m_session;
    protected WSEndpoint m_dest;
    protected java.util.Properties m_authnMechOpts;

    private static TextManager errors = Package.errors;

    /**
     * The constructor
     */
    protected AbstractSender(WSSession session,
	    WSEndpoint ep)
    {
        m_session = session;
	m_dest = ep;
        // Starts empty so setAuthnMechOpts can merge into it. Options build up across calls and
        // are never cleared here.
        m_authnMechOpts = new Properties();
    }

    public WSSession getSession ()
    {
	return m_session;
    }


    public WSEndpoint getEndpoint()
    {
	return m_dest;
    }


    /**
     * By default no authentication mechanism is supported, so this always throws.
     * @param authnMech the authentication mechanism to use
     */
    public void setAuthnMech(String authnMech)
    {
        // The base sender accepts no mechanism; a subclass that supports one overrides this. The
        // two-argument form calls this first, so with the base version the options are never
        // stored.
        throw new IllegalArgumentException(errors.getText("Abstract-Illegal-Exception2"));
    }

    /**
     * Set the authentication mechanism to use, and the properties required for that mechanism.
     * See the documentation on your transport type for details of these properties.
     * @param authnMech the mechanism to use, such as PLAIN_TEXT or CHALLENGE_RESPONSE
     * @param authnMechOpts the properties required for the given mechanism
     */
    public void setAuthnMech(String authnMech, java.util.Properties authnMechOpts)
    {
        // The mechanism is checked before the options are merged, so a rejected mechanism leaves
        // the existing options unchanged.
        setAuthnMech(authnMech);
        setAuthnMechOpts(authnMechOpts);
    }

    public void setAuthnMechOpts(java.util.Properties authnMechOpts)
    {
        // A null argument is ignored. Entries are merged into the existing options: a repeated key
        // takes the new value and keys are never removed.
        if (authnMechOpts != null)
            m_authnMechOpts.putAll(authnMechOpts);
    }

    /**
     * Get the defaulted port to use when a destination does not have a port explicitly
     * specified.
     */
    protected abstract int getDefaultPort(URI uri);


    /**
     * Probe used when no host can be taken from the destination, and when a cached entry is
     * refreshed. It opens a real connection to the location, and any failure, including a
     * malformed URL, reads as false. A null location throws instead.
     */
    protected boolean doIsPortAvailable()
    {
        String location = m_dest.getLocation();
        if (location == null) {
            throw new IllegalStateException(errors.getText("Abstract-Illegal-Exception3"));
        }
        // for the default implementation we just try to connect to the location that we
        // are sending to.
        try {
            URL url = new URL(location);
            URLConnection connect = url.openConnection();
            connect.setDoOutput(true);
            // Asking for the output stream is what makes the connection; openConnection alone does
            // not connect.
            OutputStream outStrm = connect.getOutputStream();
            try {
                outStrm.close();
            }
            catch (Exception ex)
            {
              // Just catch & ignore
            }
            // Only HTTP connections are disconnected; other connection types are dropped once the
            // stream is closed.
            if (connect instanceof HttpURLConnection)
                ((HttpURLConnection) connect).disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public boolean isRESTSender()
    { 
    	return false;
    }
    
    public void setRESTSender(boolean restSender)
    {
    	return;
    }
    
    /**
     * Trims before checking. For example, "  urn:a " becomes "\"urn:a\"", and "\"urn:a\"" comes
     * back unchanged. A null value throws NullPointerException.
     */
    public static String quoteSoapAction(String value) {
        //add the quotation marks around the value unless it is already quoted
        value = value.trim();    
  	  
        if (value.startsWith("\"") && value.endsWith("\""))
        {
          return value;
        }
        return "\"" + value + "\"";
    }


  // A utility class used to define a port availability key.
    private static class PortAvailability
    {
        /**
         * Cache key is the resolved address plus the port, so two host names that resolve to the
         * same address share one entry.
         */
        InetAddress address;
        int port;
        /**
         * Volatile because the fast path reads these while holding only the map lock, and the
         * refresh writes them while holding only the entry lock.
         */
        volatile boolean isAvailable;
        volatile long time;

        PortAvailability(InetAddress addr, int portNum)
        {
            address = addr;
            port = portNum;
            // Time 0 means never checked. It always counts as stale, so the first caller probes.
            time = 0;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof PortAvailability))
                return false;
            PortAvailability other = (PortAvailability) obj;
            // Assumes address is non-null; isPortAvailable builds a key only after a successful
            // lookup.
            return other.port == port && other.address.equals(address);
        }

        public int hashCode()
        {
            return address.hashCode() + port;
        }
    }

    // A utility class used to define a address lookup key. A lookup failure
    // (i.e. when the hostname cannot be resolved into an address) will cause
    // the address field to be set to null.
    private static class HostnameLookup
    {
        /**
         * Keyed on the exact host string, so names that differ only in letter case get separate
         * entries.
         */
        String hostname;
        /**
         * A failed resolution stores null here, and that result is cached for the full lifetime
         * just like a success.
         */
        InetAddress address;
        long time;

        HostnameLookup(String host)
        {
            hostname = host;
            time = 0;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof HostnameLookup))
                return false;
            HostnameLookup other = (HostnameLookup) obj;
            return other.hostname.equals(hostname);
        }

        public int hashCode()
        {
            return hostname.hashCode();
        }
    }

    /**
     * Check to see if the destination is available to send to. This returns true if the
     * target host:port (for SOAP over HTTP) can be connected to. This is useful when
     * sending failover -- clients can check whether a given location is available or not
     * before trying to send. Note that this does not actually send anything, it's just
     * enough to check that a connection can be made.
     */

    static Map portAvailCache = new HashMap();
    public final static String COMPONENT = "com.raldevik.Sender";
    /**
     * Default of 10 seconds. The value in use comes from availabilityCacheLifetime, limited to
     * 0..Integer.MAX_VALUE. With 0, a result stays fresh only within the same millisecond.
     */
    private static int AVAIL_STALE_TIME = 10000;   // maximum age before it is considered stale.
    private static int avail_stale_time;

    /**
     * Entries here are never removed; clearPortAvailabilityCache clears only portAvailCache.
     */
    static Map ipaddrCache = new HashMap();
    /**
     * Default of 2 minutes (120000 ms), overridable through ipaddressCacheLifetime.
     */
    private static int IPADDR_STALE_TIME = 120000;
    private static int ipaddr_stale_time = 
        Extension.getIntegerProperty(COMPONENT, "ipaddressCacheLifetime", 0, Integer.MAX_VALUE,
        IPADDR_STALE_TIME,
        errors.getText("AbstractSender-m_cacheLifetime"), AbstractSender.class);

    /**
     * Static parts run in textual order, so errors is already set when this block reads it.
     */
    static
    {
        avail_stale_time = Extension.getIntegerProperty(COMPONENT, "availabilityCacheLifetime", 0, Integer.MAX_VALUE,
        AVAIL_STALE_TIME,
        errors.getText("AbstractSender-m_cacheLifetime"), AbstractSender.class);
    }

    /**
     * Result is cached per address and port. The map lock is held only to find or insert an entry,
     * and the probe runs under that entry's own lock. Probes for different host:port pairs
     * therefore run in parallel, while callers for the same pair wait for one probe.
     */
    public final boolean isPortAvailable()
    {
        final boolean log = s_logger.isLoggable(Level.FINER);
        String host = null;
        InetAddress addr = null;
        int port = 0;

        if (m_dest != null)
        {
            if (log) s_logger.finer("isPortAvailable called on " + m_dest.getLocation());

            // Extract host and port from destination.
            URI uri = m_dest.getLocationURI();
            if (uri != null)
            {
                host = uri.getHost();
                if (host != null)
                {
                    // An unresolvable host returns false without probing, and that outcome stays
                    // cached for the address-cache lifetime.
                    addr = lookupIpAddr(host);
                    if (addr == null)
                    {
                        if (log) s_logger.finer("isPortAvailable no address found for " + host + " returning false.");
                        return false;
                    }

                    port = uri.getPort();
                    // URI reports -1 when no port is given; the subclass supplies the default for
                    // the scheme.
                    if (port < 0)
                    {
                        port = getDefaultPort(uri);
                    }
                }
            }
        }
        else
        {
            if (log) s_logger.finer("isPortAvailable called on " + this + " with no destination");
        }

        // Reached when the destination, its URI or its host is missing. This result is not cached,
        // so every such call opens a connection.
        if (host == null)
        {
            if (log) s_logger.finest("isPortAvailable no host found - checking destination directly.");
            return doIsPortAvailable();
        }

        // Search the cache.
        PortAvailability key = new PortAvailability(addr, port);
        long now = System.currentTimeMillis();
        PortAvailability avail;
        synchronized (portAvailCache)
        {
            avail = (PortAvailability) portAvailCache.get(key);
            if (avail == null)
            {
                // New entry. Add it to the cache first.
                avail = key;
                // Inserted with time 0, which is always stale, so this thread falls through and
                // probes.
                portAvailCache.put(avail, avail);
            }
            else if (now - avail.time <= avail_stale_time)
            {
                if (log) s_logger.finest("isPortAvailable (" + addr + ", " + port + ") found cached value : " + avail.isAvailable);
                // A fresh hit returns without taking the entry lock.
                return avail.isAvailable;
            }
        }

        // The cached value wasn't fresh so we will update it.
        synchronized (avail)
        {
            long curTime = System.currentTimeMillis();
            // Check again for fresh cached value (a waiting thread could have
            // had the cache updated while it was waiting on the Avail object).
            if (curTime - avail.time > avail_stale_time)
            {
                if (log) s_logger.finest("isPortAvailable (" + addr + ", " + port + ") checking availability.");
                // Probes this sender's location, and the result is then shared by every sender
                // whose destination resolves to the same address and port.
                avail.isAvailable = doIsPortAvailable();
                // Stamped after the probe, so the lifetime counts from when the result became
                // known.
                avail.time = System.currentTimeMillis();
                if (log) s_logger.finest("isPortAvailable (" + addr + ", " + port + ") took " + (avail.time - curTime) + "ms. New value : " + avail.isAvailable + ".");
            }
        }
        return avail.isAvailable;
    }

    /**
     * Lookup the IP address for the given host name.
     *
     * @param host
     * @return The found IP address. A null value is also cached.
     */
    private InetAddress lookupIpAddr(String host)
    {
        // Search the lookup cache.
        HostnameLookup key = new HostnameLookup(host);
        long now = System.currentTimeMillis();
        HostnameLookup lookup;
        synchronized (ipaddrCache)
        {
            lookup = (HostnameLookup) ipaddrCache.get(key);
            if (lookup == null)
            {
                // New lookup. Add it to the cache first.
                lookup = key;
                ipaddrCache.put(lookup, lookup);
            }
            else if (now - lookup.time <= ipaddr_stale_time)
            {
                // Also returns a cached null for a host that failed to resolve.
                return lookup.address;
            }
        }

        // Perform the lookup.
        synchronized (lookup)
        {
            // Check again for fresh cached value (a waiting thread could have
            // had the cache updated while it was waiting on the HostnameLookup object).
            if (System.currentTimeMillis() - lookup.time > ipaddr_stale_time)
            {
                try
                {
                    lookup.address = InetAddress.getByName(host);
                }
                catch (UnknownHostException e)
                {
                    lookup.address = null;
                }
                lookup.time = System.currentTimeMillis();
            }
        }
        return lookup.address;
    }

    /**
     * Clear the cached isPortAvailable() values.
     */
    public static void clearPortAvailabilityCache()
    {
        synchronized (portAvailCache)
        {
            // A thread already refreshing an entry still finishes it, but that entry is no longer
            // in the map; the next call creates a new one.
            portAvailCache.clear();
        }
    }

    /**
     * Return the port for an HTTP end point, accounting for HTTP vs. HTTPS
     *
     * @param uri the URI for the endpoint
     * @return the port to send to on the remote service
     */
    public static int getDefaultHttpPort (URI uri)
    {
        // A null URI or a missing scheme gives 80. The scheme is compared ignoring case, so
        // "HTTPS" gives 443.
        String scheme = (uri == null) ? null : uri.getScheme();
        if ("https".equalsIgnoreCase(scheme))
            return 443;
        else
            return 80;
    }
}
