package com.raldevik.container;

import com.raldevik.util.ResourceURL;
import com.raldevik.util.storage.PersistentStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

/**
 * Contains configuration information for a specific deployment of an
 * RaldeVik managed application in a specific container.
 * <p>
 * A DeploymentUnit provides access to persistent storage for this
 * specific deployment.
 */
public interface DeploymentUnit
{
	/**
	 * Returns the property value associated with the parameter name.  Returns
	 * null if the value is not present.
	 */
	String getProperty(String name);

	/**
	 * Returns the information about the container.
	 */
	ContainerInformation getInformation();

	/**
	 * Returns the persistent storage associated with the deployment of the
	 * application in a specific container.
	 */
	PersistentStorage getStorage();

	/**
	 * Returns the shared storage associated with the deployment of the
	 * application in a specific container, which may be shared by multiple
	 * application deployments.
	 */
	PersistentStorage getSharedStorage() throws IOException;

	/**
	 * Log a message.
	 */
	void log(String msg);

	/**
	 * Returns true if the log actually would write to a location.
	 */
	boolean hasLog();

	/**
	 * Returns true if the log automatically adds timestamps to messages. (If
	 * so, then this object should not add them when logging itself).
	 */
	boolean logAddsTimestamp();

	/**
	 * Returns true if the console actually would write to a location.
	 */
	boolean hasConsole();

	/**
	 * Indicates a severe error.
	 */
	void reportSevereError(String msg);

	/**
	 * Indicates a non-production runtime, generally relevant only for testing.
	 */
	boolean isTest();

	/**
	 * The container URI.
	 */
	URI getContainerURI();

	/**
	 * The deployment URI.
	 */
	URI getDeploymentURI();

	/**
	 * The deployment relative URI.
	 */
		String getDeploymentRelativeURI();


	/**
	 * Create a service URI using the deployment name as the container service
	 * name.
	 */
			String composeServiceURI(String localServiceName);

	/**
	 * Create a service URI using the deployment name as the container service
	 * name.
	 */
			String composeServiceURI(String localServiceName, String svcGroupId);

	/**
	 * Returns a ResourceURL for the specified deployment relative path or
	 * null if none is found.
	 */
	ResourceURL getResource(String deploymentRelativePath)
		throws MalformedURLException;

	/**
	 * Returns the location of the deployment directory.
	 */
	String getDeploymentDirectory();

	/**
	 * Returns the resource as a stream, or null if no such resource exists.
	 *
	 * @return null if the resource does not exist, otherwise a valid stream.
	 */
	InputStream getResourceAsStream(String deploymentRelativePath);

	/**
	 * Add a destroy listener.
	 */
		void addDeploymentUnitDestroyListener(DeploymentUnitDestroyListener pListener);

		/**
		 * Returns whether this is a runtime instance for a stand-alone server.
		 */
		boolean isStandaloneServer();
		
		/**
		 * Returns whether this is a runtime instance for an admin server.
		 */
		boolean isAdminServer();
		
		/**
		 * Returns whether this is a runtime instance for a managed server.
		 */
		boolean isManagedServer();
		
		/**
		 * Returns the Admin Server URL.
		 */
		String getAdminServerURL();
		
		/**
		 * Returns the local server name.
		 */
		String getLocalServerName();
		
		/**
		 * Returns the appserver domain name.
		 */
		String getAppServerDomainName();

		/**
		 * Returns the logging property with the given name.
		 */
		String getLoggingProperty(String name);
		
		/**
		 * Is the license valid? 
		 */
		boolean isLicenseValid();
		
		/**
		 * Get the license error.
		 */
		String getLicenseError();
	
		/**
	     * Returns the properties corresponding to the repository connection.
	     * 
	     */
		Map getEMReposConnection();
}
