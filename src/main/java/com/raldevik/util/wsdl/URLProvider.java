package com.raldevik.util.wsdl;

/**
 * Provides the URL at which a port can be reached.
 */
public interface URLProvider extends PortExtensionInfoProvider {

	/**
	 * @return the absolute URL of the port
	 */
	public String getURL();
}
