package com.raldevik.container;

/**
 * RaldeVik property names for container properties.
 */
public final class DeploymentProperties
{
	/**
	 * Holder of property name constants only, so it is never instantiated. The MIN_AGENT and
	 * LOCALHOST_BOUND_CONTAINER keys each pair with a separate _ASSERT constant holding the
	 * literal value "true" that the property must carry. DEPLOYMENT_PROPERTIES_FILE is built from
	 * DEFAULTS_SUFFIX, giving "DeploymentUnit.defaults", so changing the suffix also renames that
	 * file. EXM_SERVER_URL and EXM_SERVLET_URL are bare names without the com.raldevik prefix that
	 * the other keys use, so they must be looked up exactly as written.
	 */
	private DeploymentProperties()
	{
	}
	
	/**
	 * The RaldeVik default name.
	 */
	public static final String AP_DEFAULT = "RaldeVikDefault";

	/**
	 * The assembly list parameter.
	 */
	public static final String ASSEMBLYLIST_PARAM =
		"com.raldevik.agent.assemblyList";

	/**
	 * The storage directory relative to the deployment directory.
	 */
	public static final String STORAGE_DIRECTORY_PARAM =
		"com.raldevik.storageDirectory";
		
	/**
	 * The global storage directory - implicitly shared by applications on 
	 * a single container (or, if shared, on multiple containers).
	 */
	public static final String GLOBAL_STORAGE_DIRECTORY_PARAM = 
	    "com.raldevik.globalStorageDirectory";

	/**
	 * The deployment name.
	 */
	public static final String DEPLOYMENT_NAME =
		"com.raldevik.deploymentName";

	/**
	 * If present, the RaldeVik Agent must be present and active in
	 * order for the deployment to start.
	 */
	public static final String MIN_AGENT = "com.raldevik.minAgent";

	/**
	 * The required value for MIN_AGENT.
	 */
	public static final String MIN_AGENT_ASSERT = "true";

	/**
	 * Set this to "true" to mark the container as bound to localhost.
	 */
	public static final String LOCALHOST_BOUND_CONTAINER = 
	    "com.raldevik.localhost.binding";

	/**
	 * The required value for LOCALHOST_BOUND_CONTAINER.
	 */
	public static final String LOCALHOST_BOUND_CONTAINER_ASSERT = "true";

	/**
	 * The URL to access the container (e.g. http://127.0.0.1:8080).
	 */
	public static final String CONTAINER_URL =
		"com.raldevik.container.ContainerURL";

	/**
	 * The URL to access the services in a container (e.g. http://127.0.0.1:5080).
	 */
	public static final String CONTAINER_SERVICE_URL =
	    "com.raldevik.container.ContainerServiceURL";
	/**
	 * Overrides the URL to access the services in a container, for cases
	 * where the container reports an incorrect value for CONTAINER_SERVICE_URL.
	 */
	public static final String CONTAINER_SERVICE_URL_OVERRIDE =
	    "com.raldevik.container.ContainerServiceURLOverride";

	/**
	 * The URL of the ExM server.
	 */
	public static final String EXM_SERVER_URL = "ExMServerURL";

	/**
	 * The URL of the RaldeVik servlet.
	 */
	public static final String EXM_SERVLET_URL = "servletURL";

	/**
	 * The deployment relative URL, i.e., the part at the end of the URL after
	 * CONTAINER_URL.
	 */
	public static final String DEPLOYMENT_RELATIVE_URL =
		"com.raldevik.container.RelativeDeploymentURL";

	/**
	 * The URL relative to the RaldeVik deployment to access the service.
	 */
	public static final String UR_RELATIVE_URL =
		"com.raldevik.container.UrServiceURL";

	/**
	 * The class of the service.
	 */
	public static final String UR_SERVICE_CLASS =
		"com.raldevik.agent.urServiceClass";

	/**
	 * The NLB host ip value.
	 */
	public static final String NLB_HOST_IP =
		"com.raldevik.container.NLBHost";

	/**
	 * Location of the resource directory.
	 *
	 */
	public static final String RESOURCES_DIRECTORY =
		"/WEB-INF/application/resources/";

	/**
	 * Suffix for defaults file.
	 */
	public static final String DEFAULTS_SUFFIX = ".defaults";

	/**
	 * Deployment properties file.
	 */
	public static final String DEPLOYMENT_PROPERTIES_FILE =
		"DeploymentUnit" + DEFAULTS_SUFFIX;

	/**
	 * Set true for test deployments to load the default policies.
	 */
	public static final String LOAD_POLICIES_FOR_TESTS =
		"com.raldevik.test.loadDefaultPolicies";
}
