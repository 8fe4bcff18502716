package com.raldevik.container.impl;

import com.raldevik.container.ContainerInformation;
import com.raldevik.util.PlatformObjectUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class presents information about a container
 */



public abstract class BaseContainerInformation implements ContainerInformation {

    /**
     * Static, so one logger and one error text manager are shared by every subclass.
     */
    protected static Logger m_logger = com.raldevik.util.tracelogging.APLogManager.getLogger("com.raldevik.container.ContainerInformation");
    protected static TextManager errors = com.raldevik.container.Package.errors;
    
    protected String m_name;
    protected String m_version;
    protected String m_serverInfo;

    protected String baseAddressLocation;
    protected String sslBaseAddressLocation;
    /**
     * Lists start empty rather than null, so the getters never return null; they return these live
     * lists, so changes made by callers are visible here.
     */
    protected List alternateAddresses = new ArrayList();

    protected List listenAddressIPs  = new ArrayList();
    protected String stringListenAddress;
    protected List listenAddressStringIPs = new ArrayList();



    /**
     * Helper method to parser out the name, version from the server info string
     * For getServerInfo() of JSP Context.
     */
    protected void parserServerInfoString(String si)
    {
	// The raw string is kept unless the space-separated form below parses, which replaces it with
	// name/version.
	m_serverInfo = si;
	//info format <name>/<version>
	int separatorIndex = si.indexOf("/");

	// No slash, so the "<name> <version> ..." form is assumed.
	if (separatorIndex == -1)
	{
	    //info format <name> <version>
	    //Weblogic 6.0 suffixes with "(ARBEIT)", but, 3.0 does not...
            //Weblogic 9 suffixes with "(yabba dabba dooooo)"

            // Temporary patch builds prefix the string with "WebLogic Server Temporary Patch ..."
            // assume the first false start is the only false start. There should be nothing between the word "Server" and date.
            while(si.startsWith("WebLogic Server Temporary Patch")) {
                // Searching from index 1 skips the prefix at index 0; stopping when no later match
                // exists keeps this loop from spinning forever.
                separatorIndex=si.indexOf("WebLogic Server",1);
                
                if(separatorIndex != -1) { // otherwise we fail ....
                    si = si.substring(separatorIndex);
                } else {
                    break;
                }
            }
            
	    // The name ends at the first space followed by a digit; spaces followed by anything else
	    // are treated as part of the name.
	    separatorIndex=si.indexOf(" ");

            while(true) {
                // If we don't find anything or we found something at the end of the string then fail back
                //
                if((separatorIndex == -1)||(separatorIndex + 1 >= si.length())) {
                    // No usable space left, so fall through to the whole-string fallback below.
                    break;
                }
                // see if the char after the space is a digit
                if(Character.isDigit(si.charAt(separatorIndex+1))) {
                    m_name = si.substring(0,separatorIndex);
                    
                    // we found a space char past index 0 so index 0 -> end_of_name == product name

                    // we now need to extract the version String  "<NUMBER>.<ANOTHER NUMBER> <DATESTRING>
                    // or worse "<NUMBER>.<NUMBER>.<NUMBER>.<NUMBER>_<VERSION_STRING>"                    
                    //
                    // standard bounds check in case it doesn't match .... its a brittle heuristic, be prepared for surprises
                    
                    int lastSpaceIndex=separatorIndex;
                    // The character after the separator is known to be a digit, so the last digit
                    // starts ahead of the last space.
                    int lastDigitIndex=separatorIndex+1; 
                    int nextVerStart=separatorIndex+1;

                    for(int i=separatorIndex+1;i < si.length();i++)
                    {
                        char c=si.charAt(i);
                        
                        if(Character.isDigit(c)) {
                            lastDigitIndex=i;
                        } else if (Character.isSpaceChar(c)) {
                            // no digit since the previous space: the version ended at that space,
                            // e.g. "12.1.0.6.0 <some string>"
                            if(lastDigitIndex <= lastSpaceIndex ) {
                                // A word with no digit that is followed by a space ends the
                                // version. For example, "Foo 12.1 Mon Jan" gives version "12.1".
                                m_version=si.substring(nextVerStart,lastSpaceIndex);

                                // kick out
                                break;
                            } else {
                                // a digit was seen since the previous space, so the version may continue
                                lastSpaceIndex=i;                                
                            }
                        }
                    }

                    // No such word was found, so the version runs to the end. For example, "Foo
                    // 12.1 Mon" gives "12.1 Mon".
                    if(m_version==null) m_version=si.substring(nextVerStart);
                    
                    
                    // Normalized so getFriendlyName() reads like the slash form.
                    m_serverInfo = m_name + "/" + m_version;
                    break;
                    /* EXIT */

                } else {
                    // the char after that space is not a number
                    // so find another space
                    
                    separatorIndex=si.indexOf(" ",separatorIndex+1);
                    // and loop back
                }
            }
            
            
            
	    // No space followed by a digit, so the whole string becomes the name and the version is
	    // empty, not null.
	    if (m_name == null)
	    {
		m_name = si;
		m_version = "";
	    }
	}
	else
	{
	    //info format <name>/<version>
	    m_name = si.substring(0, separatorIndex);
	    // The split is at the first slash only. For example, "Foo/1.0/x" gives "Foo" and "1.0/x",
	    // and a trailing slash gives an empty version.
	    m_version = si.substring(separatorIndex + 1);
	}
	
    }


    /**
     * Helper method to construct the HTTP base address location.
     */
    protected String constructBaseAddressLocation(String hostname, int port, boolean sslParm)
    {
        String rval;
        if (! sslParm)
        {
            rval = "http://" + hostname;
            if (port != 80)
                rval += (":" + port);
            rval += "/";
        }
        else
        {
            rval = "https://" + hostname;
            if (port != 443)
                rval += (":" + port);
            rval += "/";
        }
        
        return rval;
    }


    //
    // The methods below come from the 'com.raldevik.container.ContainerInformation' interface
    //


    /**
     * A name representing the container.
     *
     * This is made up from the 'name' part of getServerInfo() before the forward slash etc.
     */
    public String getName()
    {
	return m_name;
    }



    /**
     * A string representing a version of the container product.
     *
     * This is made up from the 'version' part of getServerInfo() after the forward slash etc.
     */
    public String getVersion()
    {
	return m_version;
    }
    

    /**
     * Returns name/version after a space-form parse; otherwise it returns the raw server info
     * string.
     */
    public String getFriendlyName()
    {
        return m_serverInfo;
    }

    /**
     * The base URL, including scheme and port. Example value is http://someserver.example:7001/
     */
    public String getBaseAddressLocation()
    {
	return baseAddressLocation;
    }

    public String getSslBaseAddressLocation() {
	return sslBaseAddressLocation;
    }


    /**
     * Does this container have SSL enabled?
     * See getBaseAddressLocation()/getSslBaseAddressLocation()
     */
    public boolean isSSLEnabled()
    {
	// SSL is judged solely by whether an SSL base address was set.
	return sslBaseAddressLocation != null;
    }


    /**
     * Is SSL the only transport protocol this container is using?
     */
    public boolean isOnlySSLEnabled()
    {
	// Only SSL when the plain base address was never set.
	return sslBaseAddressLocation != null && baseAddressLocation == null;
    }
    


    /**
     * The IP addresses and names of the IP addresses of the container (a list of strings).
     * These are all the IP addresses associated with this machine or the virtual host for the container.
     */
    public List getAlternateAddresses()
    {
	// Returns the live list, not a copy.
	return alternateAddresses;
    }


    
    public List getListenAddressStringIPs()
    {
        return listenAddressStringIPs;
    }


    
    public String getAdministratorUI()
    {
        // No administrator UI by default.
        return null;
    }

    
    public List getListenAddressIps()
    {
        return listenAddressIPs;
    }


    
    public String toString()
    {
        // Only the name, version and base addresses appear; the address lists are left out.
        StringBuffer buff = new StringBuffer("Container Information for ").append(getClass().getName()).append("\n");
        buff.append("Name =").append(m_name).append(",");
        buff.append("Version =").append(m_version).append(",");
        buff.append("Base Address=").append(baseAddressLocation).append(",");
        buff.append("SSL Base Address=").append(sslBaseAddressLocation).append(",");

        return buff.toString();
    }







    /**
     * Adds all the non-loopback IP addresses used to resolve the hostname
     * specified in the first arg.
     *
     * @param hostname The hostname which will be resolved, to get the IP addresses.
     *
     * @param ipAddrs The collection to which into which the IP addresses will be added.
     */

    public static void addAllIPAddrsForHost(String hostname, Collection ipAddrs)
    {
        try
        {
            // May block on name resolution. An unknown host adds nothing and raises no error; a
            // null hostname resolves only to loopback, so nothing is added.
            InetAddress[] inetAddrs = java.net.InetAddress.getAllByName(hostname);
            for (int i = 0; i < inetAddrs.length; i++)
            {
                if (inetAddrs[i].isLoopbackAddress()) // We don't want the loopback address
                    continue;
                String ipAddr = inetAddrs[i].getHostAddress();
                // Duplicates are skipped, so repeated calls can merge several hosts into one
                // collection.
                if (! ipAddrs.contains(ipAddr))
                    ipAddrs.add(ipAddr);
            }
        }
        catch (java.net.UnknownHostException uhe)
        {
            // do nothing, this is not special casing, as not a perfect solution at best anyway...
        }
    }


    /**
     * Adds the local IP addresses of this machine that are not already in the collection.
     */
    public static void addAllIPAddrsForMachine(Collection ipAddrs)
    {
        // The elements are cast to String, so anything else throws ClassCastException. Existing
        // entries are not duplicated.
        Iterator iterator = com.raldevik.util.PlatformObjectUtil.getAllLocalIPAddresses().iterator();
        while (iterator.hasNext()){
            String ipAddr = (String)iterator.next();
            if (! ipAddrs.contains(ipAddr)){
                ipAddrs.add(ipAddr);
            }
        }        
    }
    



     /**
     * Adds all the IP addresses used to resolve the hostname
     * specified as the first arg. Similar to addAllIPAddrsForHost(),
     * except that loopback addresses are not skipped.
     *
     * @param hostname The hostname which will be resolved, to get the IP addresses.
     *
     * @param ipAddrs The collection to which into which the IP addresses will be added.
     */


    public static void addAllStringIPAddrsSForHost(String hostname, Collection ipAddrs)
    {
        try
        {
            // Unlike addAllIPAddrsForHost, loopback is kept, so a null hostname adds the loopback
            // address.
            InetAddress[] inetAddrs = java.net.InetAddress.getAllByName(hostname);
	    
            for (int i = 0; i < inetAddrs.length; i++)
            {
                String ipAddr = inetAddrs[i].getHostAddress();
                if (! ipAddrs.contains(ipAddr))
                    ipAddrs.add(ipAddr);
            }

       	}
        catch (java.net.UnknownHostException uhe)
        {
            // do nothing, this is not special casing, as not a perfect solution at best anyway...
        }
    }



    /**
     *  Indicates whether this container information
     *  is for logical containers. 
     */
    public boolean isLogicalContainer(){
        // Default for physical containers.
        return false;
    }

    
}
