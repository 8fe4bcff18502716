package com.raldevik.container;

import java.util.List;

/**
 * Information about the container.
 *
 */
public interface ContainerInformation
{
	/**
	 * The name of the container.  The container name is an opaque, short name
	 * that may be used to identify the container type in some programmatic
	 * fashion, such as encoding the container name with the non-functional
	 * properties of a service that runs in a container.
	 * <p>
	 * Containers should establish the convention of lower case and underscores
	 * in their names.
	 */
	String getName();

	/**
	 * The name of the vendor who made the container.
	 */
	String getVendor();

	/**
	 * The version of the container.
	 */
	String getVersion();

	/**
	 * The container name in a friendly format (e.g. "Apache Axis 1.1").  This
	 * may be displayed to users.
	 */
	String getFriendlyName();
	
	/**
	 * Name for a self-hosted WCF container.
	 */
	public static final String WCF_SELF_HOSTED = "WCF Self-Hosted";
	
	/**
	 * Name for a WCF container hosted on IIS.
	 */
	public static final String WCF_IIS = "WCF Hosted on IIS";

	/**
	 * The base transport address.  All services running in this container by
	 * default reside at URIs rooted at this address.  Will be null if the
	 * container does not have a predefined or registered base address to
	 * which relative URIs are appended to create complete addresses.
	 */
	String getBaseAddressLocation();

	/**
	 * Optional - null if the container does not support SSL.
	 */
	String getSslBaseAddressLocation();
	
	/**
	 * Return if the container has the SSL connection enabled.
	 */
	boolean isSSLEnabled();
	/**
	 * Return if the container has only the SSL connection enabled.
	 */
	boolean isOnlySSLEnabled();
	
	/**
	 * Get the list of alternate addresses for the container. This is of the form
	 * protocol:://host:port
	 * @return a list of strings, may be empty.
	 */
	List getAlternateAddresses();

	/**
	 * May return a default value, if not filled in by setProperty().
	 */
	String getAdministratorUI();

	/**
	 * Get whether this is a logical container.
	 */
	boolean isLogicalContainer();

	/**
	 * Get a list of the configured listen addresses.  If listen available listen addresses
	 * are supplied, then these are the IP addresses that the container may listen on (and
	 * that services within this container may listen on).  Non-IP addresses are simply
	 * encoded with their literal string names instead of a dotted-decimal string.
	 * <p>
	 * Further, InetAddress.getAllByName() may be used to get a set of InetAddress objects
	 * for the list of host names, whether or not they are IP addresses.  These InetAddresses
	 * can be used to determine whether any of the container listen addresses are valid for
	 * the local host, and whether or not a certain address in question is one of the container
	 * addresses.
	 */
	List getListenAddressIps();
}
