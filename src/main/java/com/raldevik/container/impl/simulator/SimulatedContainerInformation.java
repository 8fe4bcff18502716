package com.raldevik.container.impl.simulator;

import com.raldevik.container.impl.BaseContainerInformation;
import com.raldevik.util.PlatformObjectUtil;
import com.raldevik.util.UriCanonicalizer;

import java.net.InetAddress;

/**
 * This class provides simulated container information to be used in test situations
 *
 */
public class SimulatedContainerInformation extends BaseContainerInformation{
 
   /**
    * Constructs a new container information based on the data given from
    * the simulator container (simulated).
    *
    */
   public SimulatedContainerInformation() throws Exception{
      // All fields are filled at construction; any failure propagates as the declared Exception.
      initialize();
      
   }
  
   protected void initialize() throws Exception{
         
      // first, get the list of listen addresses that are valid
      
      String hostName = "localhost";
      
      //A local host name listens on all local addresses.
      if (UriCanonicalizer.isLocalHost(hostName) )
      {        
         //initialize the list with all local IP addresses found on the local host
         listenAddressIPs.addAll (PlatformObjectUtil.getAllLocalIPAddresses());
      }
      else if (UriCanonicalizer.isHostIpPattern(hostName) )
      {
         //Otherwise, if a configured wild-card or specific IP is given, use it.
         listenAddressIPs.add(hostName);
      }
      else
      {
         // Throws UnknownHostException when the name cannot be resolved, ending construction.
         InetAddress[ ] addrs = InetAddress.getAllByName(hostName);
         for (int i = 0; i < addrs.length; i++)
         {    
            //skip loopback addresses
            if ( !addrs[i].isLoopbackAddress() )
               listenAddressIPs.add(addrs[i].getHostAddress());
         }
         
      }
      
      // next, the fixed simulator port
      
      int listenPort = 8818;      
      
      
      // using this information, we can now deduce base address location
      baseAddressLocation = constructBaseAddressLocation(hostName, listenPort, false);

      // Only local host names are canonicalized; the others keep the constructed form.
      if (UriCanonicalizer.isLocalHost(hostName))
         baseAddressLocation = UriCanonicalizer.canonicalize(baseAddressLocation);
      // the SSL base address is only set when an SSL port is given
      
      int sslListenPort = -1;

      // -1 marks no SSL port, so with the value above sslBaseAddressLocation is never set here.
      if (sslListenPort != -1)
      {           
         sslBaseAddressLocation = constructBaseAddressLocation(hostName, sslListenPort, true);
         
         if (UriCanonicalizer.isLocalHost(hostName))
            sslBaseAddressLocation = UriCanonicalizer.canonicalize(sslBaseAddressLocation);
         
         
      }

   }

   /**
    * Implements the abstract method declared in <code>BaseContainerInformation</code>.
    *
    * @see BaseContainerInformation#getVendor()
    */
   public String getVendor()
   {
      // Fixed vendor name reported for simulated test runs.
      return "SimulatorsRUs";

   }
}
