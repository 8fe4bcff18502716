/*
 * Implements ContainerInformation with fixed empty answers: null from every string getter except
 * the vendor, false from the SSL and logical-container flags, and a new empty list from each list
 * getter.
 */
package com.raldevik.container.impl;

import com.raldevik.container.ContainerInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Container information implementation which gives no useful information
 */
public class BlankContainerInformation implements ContainerInformation
{

    
    public String getName()
    {
        return null;
    }


    
    public String getVersion()
    {
        return null;
    }


    
    public String getFriendlyName()
    {
        return null;
    }


    
    public String getBaseAddressLocation()
    {
        return null;
    }


    
    public String getSslBaseAddressLocation()
    {
        return null;
    }


    
    public boolean isSSLEnabled()
    {
        return false;
    }


    
    public boolean isOnlySSLEnabled()
    {
        return false;
    }


    
    public List getAlternateAddresses()
    {
        // A new list is built on each call, so a caller that adds to it changes nothing seen by
        // later callers.
        return new ArrayList();
    }

    public String getVendor()
    {
        // The vendor is the only string getter here that does not return null.
        return "-";
    }

    
    public List getListenAddressIps()
    {
        return new ArrayList();
    }


    
    public String getAdministratorUI()
    {
        return null;
    }




    /**
     * Indicates whether this container information
     * is for logical containers. 
     */
    public boolean isLogicalContainer(){
        return false;
    }

    
}
