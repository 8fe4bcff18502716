package com.raldevik.container.impl;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.DeploymentUnitDestroyListener;
import com.raldevik.container.StartupService;
import com.raldevik.container.URLChecker;
import com.raldevik.util.ResourceURL;
import com.raldevik.util.UriCanonicalizer;
import com.raldevik.util.UriUtil;
import com.raldevik.util.storage.PersistentStorage;
import com.raldevik.util.storage.impl.FileStorage;
import com.raldevik.util.tracelogging.APLevel;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 *	<p>Base class for implementations of DeploymentUnit. Common functionality in this category
 *	should go here.</p>
 */
public abstract class WebApplicationDeploymentUnit implements DeploymentUnit {
	/** Time in ms for the first request of an old-style checker instance to time out */
	protected static final int FIRST_REQUEST_TIMEOUT = 10000;
	/** How many times to wait for a first request in progress before giving up */
	protected static final int FIRST_REQUEST_MAX_TRIES = 12;
	/** location of the default properties for the deployment within the war file */
	protected static final String  DEPLOYMENT_PROPERTIES_DEFAULTS = "/WEB-INF/application/resources/DeploymentUnit.defaults";
	/** name of our instance properties file for persistent storage */
	protected static final String INSTANCE_PROPERTIES = "Instance.properties";

	/** container capability information/preference meta data. */
	protected ContainerInformation	m_info;	

	/** An interface to the file system for storage of data */
	protected PersistentStorage		m_storage;
	protected PersistentStorage		m_sharedStorage;


	/** Logger for the container servlet. */
	protected static Logger m_logger	= APLogManager.getLogger("com.raldevik.container.servlet");
	/** container_URI under which this deployment should run */
	protected URI					m_containerURI;
	/** Was it set using a msg? */
	protected boolean				m_containerURIFromMsg;
	/** deployment_URI under which this deployment should run */
	protected URI					m_deploymentURI;
	/** relative URI portion for which this deployment should run */
	protected String					m_relativeURI;
	
	/** current properties for the deployment, the defaults are loaded at initialization with a default filename */
	protected Properties m_deploymentProperties;
	/** current properties for the instance, this is saved in the storage directory */
	protected Properties m_instanceProperties;
	
	/** used as the name string for this deployment */
	protected String m_deploymentName;
	
	
	/***********
	 *   This is the system initializer that should be called from the extending class 
	 *     once the systemSpecific implementation of the SystemInfo has been created
	 ***********/
	protected void initialize() throws ServletException {
		//	Build system information needed before anything else
		m_info = buildContainerInformation();
		
		// Created here rather than at construction, so addDeploymentUnitDestroyListener and
		// destroy need initialize to have run first.
		m_destroyHelper = new DestroyHelper();

		// Build up the initial properties set, these may be overridden later
		m_deploymentProperties = initializeDeploymentProperties();
		// Needs m_storage set by the subclass beforehand. Any failure, including a missing file,
		// yields empty properties, never null.
		m_instanceProperties = initializeInstanceProperties();
		
		// Initialize the externally available URIs if possible, remember enough info to
		// resume this next time around
		String cURL = initContainerURI();
		if (cURL != null) {
			// If m_containerURI is valid, attempt to init deployment path
			String depURL = initDeploymentPath();
			try {
				// m_containerURI is assigned only after canonicalizing and parsing succeed. The
				// catch below relies on it still being null to name the failing property.
				m_containerURI = new URI(UriCanonicalizer.canonicalize(cURL));
				if (depURL != null) {
					// A leading slash is dropped so the path is appended as relative, e.g. "/app"
					// becomes "app".
					if (depURL.startsWith("/"))
						depURL = depURL.substring(1);
					
					m_relativeURI = depURL;
					m_deploymentURI = UriUtil.appendRelativePath(m_containerURI, m_relativeURI);
				}
				
			} catch(URISyntaxException me) {
				String property, value;
				//	If we reach this point there is something wrong with either the value of
				//	the property "com.raldevik.container.ContainerURL" (if m_containerURI is
				//	still null) or "com.raldevik.container.RelativeDeploymentURL" (if m_containerURI
				//	is not null but m_deploymentURI is null). So let's set the proper values
				//	for exception reporting.
				if (m_containerURI == null) {
					property = "com.raldevik.container.ContainerURL";
					value = cURL;
				} else {
					property = "com.raldevik.container.RelativeDeploymentURL";
					value = depURL;
				}
				throw new ServletException(Package.errors.getFormatted("malformed-url-prop",
					new Object [] { m_deploymentName,
									property,
									value,
									me.toString()
									} ) );
			}
		}
	}
	
	
	/***************
	 *	Loads up the default deployment properties from the Deployment Units default properties.
	 **************/
	private Properties initializeDeploymentProperties() {
	Properties 	deploymentProps = null;
	InputStream defaultResource = null;
			
		// first lets try find the properties resource and load it in
		try {
			// This first check is to see if it is simply there, if not no defaults
			// and the property lookup will uses the init parameters instead.
			defaultResource = getResourceAsStream(DEPLOYMENT_PROPERTIES_DEFAULTS);
			if (defaultResource!=null) {
				deploymentProps = new Properties();
				
				deploymentProps.load(defaultResource);
				
			} else {
				m_logger.log(APLevel.INFO,"No default properties found for the deployment at "+DEPLOYMENT_PROPERTIES_DEFAULTS+" - using init params");
			}
			
		} catch (Exception e) {
			m_logger.log(APLevel.INFO,"Unable to load default properties for the deployment - using init params");
			m_logger.finer("Exception was:  "+e.getMessage());
			
			// A partially loaded set is discarded, so lookups fall through to the later property
			// levels.
			deploymentProps = null;
		}
		finally {
			if (defaultResource != null) {
				try {
					defaultResource.close();
				} catch (IOException ioe) {
					// Ignore this exception
				}
			}
		}
	
		// Logged only when the defaults file existed and loaded fully.
		if (deploymentProps!=null) m_logger.log(APLevel.INFO,"Deployment properties loaded successfully");

		return (deploymentProps);
	}


	/***************
	 *	Loads up the instance properties from the Instance.properties file in the storage directory.
	 **************/
	private Properties initializeInstanceProperties() {
	Properties instanceProps = new Properties();
	InputStream instances = null;
		try {
			// find the file in the directory, log any complaints and report.
			File 		pFile = new File(m_storage.getFileDirectory(), INSTANCE_PROPERTIES);
			instances = new FileInputStream(pFile);
			if (instances!=null)
				instanceProps.load(instances);
			
		} catch (Exception e) {
			m_logger.log(APLevel.FINE,"Unable to load instance properties for the deployment "+e);
		}
		finally {
			if (instances != null) {
				try {
					instances.close();
				} catch (IOException ioe) {
					// Ignore this exception
				}
			}
		}
		
		return (instanceProps);
	}

	/*****************
	 *	Returns the information about the container we are working in.
	 ****************/
	protected abstract ContainerInformation buildContainerInformation();

	/*****************
	 *	Returns the 'vendor-specific' value of the given entry as it is represented in the vendor's
	 *	deployment files or parameters.
	 ****************/
	protected abstract String getEnvEntryOverride(String entryName);

	/*****************
	 * 	Tries to initialize the container's URI.
	 *	<ul>
	 *		<li>The first attempt consists of getting a non-default value of the property
	 *		    "com.raldevik.container.ContainerURL" found in the deployment related server
	 *          configuration files. If the value is default or empty, we just skip the test.</li>
	 *
	 *		<li>The second attempt is to get a non-default value of property
	 *			"com.raldevik.container.ContainerURL"
	 *			from the the systemInfo properties</li>
	 *
	 *		<li>The next attempt is to see if this container provides any information to
	 *			compute the container's URI, such as its base address location.</li>
	 *	</ul>
	 *
	 *	@return String container URL or null to signal we haven't been able to initialize the value.
	 ****************/
	protected final String initContainerURI() {
	String cURL;

		//	Try this before trying to get the property from this deployment's init paramters
		cURL = getEnvEntryOverride( "com.raldevik.container.ContainerURL" );
		// "RaldeVikDefault" marks an unset value and falls through to the next source. An empty
		// string does not fall through and is returned as is.
		if( (cURL != null) && (!cURL.equals("RaldeVikDefault")) ) {
			m_logger.info( "Using an overriden value for the address of this container.  " +
						   "The value was obtained from the application's deployment environment.  " +
						   "The value being used is:  " + cURL );
			return cURL;
		}

		// Now that we haven't found an overriden value for ContainerURL from the deployment
		// environment, lets see if getProperty(...) can get one for us.
		cURL = getProperty( "com.raldevik.container.ContainerURL" );
		if( (cURL != null) && (!cURL.equals("RaldeVikDefault")) ) {
			m_logger.info( "Using an overriden value for the address of this container.  " +
						   "The value was obtained from the application's properties.  " +
						   "The value being used is " + cURL );
			return cURL;
		}
		
		//	So if we don't have yet a value for the container's URI, we're going to try to get a
		// computed value. We will then make a comparison between the value returned from this
		// call and what may be returned from the message. Only the one from the message should
		// be used for operations.
		String computedUri = computeContainerURI();
		if (computedUri != null) {
			m_logger.info("Computed the container URI as " + computedUri);
		}
		return computedUri;
	}

	/*****************
	 *	Tries to initialize the value of the deployment URL.
	 * 	<ul>
	 * 		<li>The first attempt is to get a non-default value of the property
	 *			"com.raldevik.container.RelativeDeploymentURL"
	 *			from the deployment env. If the value is empty or default, we just skip the test.</li>
	 * 		<li> Get the deployment URL from the property
	 * 			"com.raldevik.container.RelativeDeploymentURL" from the systemInfo properties.
	 * 			If the value is empty or default, we just skip the test.</li>
	 *	</ul>
	 *	@return String relative deployment URL or null to signal we haven't been able to initialize the value.
	 ****************/
	protected String initDeploymentPath() {
	String depURL;
	
		depURL = getEnvEntryOverride("com.raldevik.container.RelativeDeploymentURL");
		if( (depURL != null) && (!depURL.equals("RaldeVikDefault")) ) {
			m_logger.info(	"Using an overriden value for the relative path of this deployment.  " +
							"The value was obtained from the application's deployment environment.  " +
							"The value being used is:  " + depURL );
			return depURL;
		}
	
		depURL = getProperty("com.raldevik.container.RelativeDeploymentURL");
		if( (depURL != null) && (!depURL.equals("RaldeVikDefault")) ) {
			m_logger.info(	"Using an overriden value for the relative path of this deployment.  " +
							"The value was obtained from the application's properties.  " +
							"The value being used is: " + depURL );
			return depURL;
		}
	
		return null;
	}
	
	/***************
	 *	Composes the container's URI from the information available from the container.
	 ***************/
	protected String computeContainerURI() {
		// The plain base address wins over the SSL one when both are present.
		if(m_info.getBaseAddressLocation() != null)
			return m_info.getBaseAddressLocation();
		if(m_info.getSslBaseAddressLocation() != null)
			return m_info.getSslBaseAddressLocation();
		return null;
	}

	/*******************
	 *	Simply gets the m_containerURI (temporarily)
	 ******************/
	public URI getContainerURI() { return m_containerURI; }
	
	/*******************
	 *	Simply gets the m_deploymentURI (temporarily)
	 ******************/
	public URI getDeploymentURI() {	return m_deploymentURI; }

	/*******************
	 *	Gets the deployment's path relative to the container's URI
	 ******************/
	public String getDeploymentRelativeURI() { return m_relativeURI; }
	
	
	/**************
	 *	Gets a URI to a service related to this deployment.
	 *
	 *	@param serviceName	name of a service which is assumed to match a property key to build its URI.
	 *
	 * 	@return the URI to the service. Will return null only if the name is null
	 *			(and no reference can be obtained).
	**************/
	public abstract String composeServiceURI(String serviceName);
	
	public abstract String composeServiceURI(String serviceName, String serviceType);
	
	/**************
	 *	Returns a URL to a resource in this Deployments context. A resource is an absolute or
	 *	relative path starting at the root of the web application.
	 *
	 *	@param path	The absolute or relative path within the application's context to the resource.
	**************/
	public abstract ResourceURL getResource(String path) throws MalformedURLException;
	
	
	/**************
	 *	Returns a stream to a resource in this Deployments context. A resource is an absolute or
	 *	relative path starting at the root of the web application.
	 *
	 *	@param path	The absolute or relative path within the application's context to the resource.
	**************/
	public abstract InputStream getResourceAsStream(String path);
	
	
	/********************
	 *	Primary means to get a property value for a key. First asks the instance properties, then
	 *	the deployment properties, then the system properties and lastly the native properties
	 *	for the container.
	 *
	 *	@param key	Property key which we are searching for.
	 *
	 *	@return Value of the property found (for this key) from our normal property precedence,
	 *			however if not found then we return null.
	********************/	
	public String getProperty(String key) {
		// The first non-null value wins, in the order instance, deployment, system, native. A
		// value saved in Instance.properties therefore overrides the packaged defaults and system
		// properties.
		String rval;

		if(m_instanceProperties != null) {
			rval = m_instanceProperties.getProperty(key);
			if(rval != null)
				return rval;
		}
		
		if (m_deploymentProperties != null) {
			rval = m_deploymentProperties.getProperty(key);
			if(rval != null)
				return rval;
		}
		
		rval = System.getProperty(key);
		if(rval != null)
			return rval;

		 return getNativeProperty(key);
	}
	
	/**********************
	 *	Returns the container specific value of a property key. This would only be used internally to
	 *	the getProperty method if the other property levels did not have a reference. These
	 *	properties are specific to the vendors servers and may contain the needed information.
	 *
	 *	@param key	Property key which we need a container specific value for.
	 *
	 *	@return the vendor specific value for the property or null iff the key was not found.
	**********************/
	protected abstract String getNativeProperty(String key);

	/*************
	 *	Write the instance properties to storage.
	 *************/
	protected void writeInstanceProperties() {
		OutputStream instances = null;
		try {
			// find the file in the directory, log any complaints and report.
			File pFile = new File(m_storage.getFileDirectory(), INSTANCE_PROPERTIES);

			instances = new FileOutputStream(pFile);
			// Replaces the whole file with the current instance properties. Failures are only
			// logged, never thrown.
			m_instanceProperties.store(instances, null);
			
		} catch (Exception e) {
			m_logger.log( APLevel.WARNING, "Unable to write instance properites : " + e );
		} finally {
			if (instances != null) {
				try {
					instances.close();
				} catch (IOException ioe) {
					 m_logger.log( APLevel.WARNING, "Unable to write instance properites : " + ioe );
				}
			}
		}
	}

	/*****************
	 *	Returns the information about the container we are working in.
	 ****************/
	public ContainerInformation getInformation() {	return m_info; }

	/*******************
	 *	Returns a PersistentStorage object for this DeploymentUnit.
	 ******************/
	public PersistentStorage getStorage() { return m_storage; }
	
	/***************
	 *	Return a PersistentStorage object which storage area is shared with all the deployments
	 *	within a server instance (not a server domain).
	 ****************/
	public PersistentStorage getSharedStorage() throws IOException {
		// Built lazily and cached: the parent directory of this deployment's storage. Returns null
		// while m_storage is null.
		if ((m_sharedStorage == null) && (m_storage != null)) {		
			m_sharedStorage = new FileStorage(new File(m_storage.getFileDirectory()).getParent());
		}
		return m_sharedStorage;		
	}
	
	/***************
	 *	Return a PersistentStorage object which storage area is the parent of the shared
	 *	storage area.
	 ****************/
	public PersistentStorage getGlobalStorage() throws IOException {
		// The grandparent of this deployment's storage directory. A new object is built on every
		// call.
		File file = new File(getSharedStorage().getLocation());
		return new FileStorage(file.getParent());
	}

	public boolean isTest() { return false; }
	
	
	protected DestroyHelper m_destroyHelper;
	
	public void addDeploymentUnitDestroyListener(DeploymentUnitDestroyListener l) {
		m_destroyHelper.addDUDestroyListener(l);
	}
	
	public void destroy() {
		// Listeners are notified before the startup service helper is dropped.
		m_destroyHelper.notifyDUDestroyListeners(this);
		m_services = null;
	}
	
	/**
	 * Unlike m_destroyHelper, this exists from construction, so services can be added before
	 * initialize.
	 */
	private StartupServiceInitHelper m_services = new StartupServiceInitHelper();
	
	public void addStartupService(StartupService s) throws Exception {
		m_services.addService(s);
	}
	
	/**
	 * These two flags are read and written only under m_firstRequestLock.
	 */
	protected boolean		m_firstRequest		= true;
	protected final Object	m_firstRequestLock	= new Object();
	protected boolean		m_processingFirstRequest = false;

	///////// old checker reference /////////////
	protected URLCheckerHelper m_urlChecker;
	
	public URLChecker getURLChecker() {
		return m_urlChecker;
	}
	
	/** Calls m_urlChecker.checkURL(requestURI). Throws IllegalStateException
	 * if m_urlChecker is null.
	 */
	protected boolean checkURL(String requestURI) {
		// Taken under m_firstRequestLock so a checker being installed by the first request is seen
		// whole.
		boolean checkURL;
		synchronized (m_firstRequestLock) {
			if (m_urlChecker == null) {
				// Raised when no checker has been built, which is the case until a first request
				// has performed URL checking.
				throw new IllegalStateException("ServletDeploymentUnit.checkURL called when m_urlChecker is null.");
			}
			checkURL = m_urlChecker.checkURL(requestURI);
		}
		return checkURL;
	}


	/**
	 * Passed to the URL checker. Null by default; subclasses may override.
	 */
	protected String getRequiredPathElement() {
		return null;
	}
	
	protected void processFirstRequest(String requestURI, String containerURI,
				String deploymentPath, String scheme, int port) throws ServletException {
		synchronized (m_firstRequestLock) {
			if (!m_firstRequest) {
				return;
			}
		//	Now see if the URL given corresponds with the one found through the
		//	"RaldeVikURLChecker" process (if any) that happened at initialization.
			if(m_urlChecker != null) {
				// A true result from the checker is the fatal case here. It throws before any
				// waiting, while m_firstRequest is still true.
				if(m_urlChecker.checkURL(requestURI)){
		//	We do not have a match for the URI, this is a fatal condition
		//	that is reported both to the console and the logs. It also propagates
		//	a ServletException to the container to prevent the application from
		//	being deployed.
					ServletException e =
							new ServletException( Package.errors.getFormatted("check-at-wrong-url",
							new Object [] { requestURI,
											"com.raldevik.container.RelativeDeploymentURL",
											deploymentPath,
											"com.raldevik.container.UrServiceURL",
											getProperty("com.raldevik.container.UrServiceURL") } ));
							
					m_logger.log( Level.SEVERE,  e.toString() );
					throw e;
				}
			}
			
			// Only one thread can pass at a time. If any others are "in progress"
			// they wait here (up to 2 minutes), if still after that time the
			// first request didn't complete we throw an exception for the others.
			int i = 0;
			// Up to FIRST_REQUEST_MAX_TRIES waits of FIRST_REQUEST_TIMEOUT ms each are made while
			// another thread is processing. That is 12 × 10000 ms, or 120 s. Each wait releases
			// m_firstRequestLock, so the processing thread can take it again to clear the flag and
			// notify.
			while((i<FIRST_REQUEST_MAX_TRIES) && (m_processingFirstRequest)) {
				try {
					m_firstRequestLock.wait(FIRST_REQUEST_TIMEOUT);
					i++;
				} catch(InterruptedException e) {
					// An interrupted waiter returns without processing and without an error. The
					// first request is left to the thread already in progress.
					return;
				}
			}
			if(m_processingFirstRequest) {
				// The reported limit is FIRST_REQUEST_TIMEOUT*FIRST_REQUEST_MAX_TRIES/1000, i.e.
				// 10000*12/1000 = 120 seconds.
				throw new ServletException(Package.errors.getText(
						"Failed to process the first request to {0} within {1} seconds; giving up. Check the application server logs for errors.",
						new Object [] { deploymentPath, new Integer(FIRST_REQUEST_TIMEOUT*FIRST_REQUEST_MAX_TRIES/1000) } ) );
			}
			// Recheck after waiting, because the thread that was processing may have finished. If
			// it failed instead, m_firstRequest is still true and this thread goes on to process
			// the first request itself.
			if(!m_firstRequest)
				return;
			m_processingFirstRequest = true;
		}
	// Now we actually process, with us variables the only ones set
		try{
		
			// Runs outside the lock so that URL checking and service startup do not block checkURL
			// or gotFirstRequest. m_processingFirstRequest keeps other first requests out
			// meanwhile.
			doProcessFirstRequest(requestURI, containerURI, deploymentPath, scheme, port);
			
		//	All branches at this point should have determined if we are going to either
		//	use the configured, instance or message driven URIs. So we perform the
		//	service initialization with the some confidence that the deployment is working
		//	assuming that we get good initial values.
			Collection exceptions = m_services.initServices(this);

			// m_firstRequest is cleared even when services reported exceptions, so those are
			// thrown once and not retried. If doProcessFirstRequest or initServices throws, the
			// flag stays true and a later request repeats the whole step.
			synchronized(m_firstRequestLock) {
				m_firstRequest = false;
			}

			if (exceptions != null)
				throw new ServiceInitException(exceptions);
			
		} finally {
			// Runs on every exit path so that waiting threads never sit out their full timeout
			// after a failure.
			synchronized (m_firstRequestLock) {
				m_processingFirstRequest = false;
				m_firstRequestLock.notifyAll();
			}
		}
	}
	
	private void doProcessFirstRequest(	String requestURI, String containerURI,
										String deploymentPath, String scheme, int port) throws ServletException {
		
		m_logger.log(Level.FINE,
			"ProcessFirstRequest\n" +
			"\trequestURI : {0}\n" +
			"\tcontainerURI : {1} \n" +
			"\tdeploymentPath : {2} \n" +
			"\tport : {3}", new Object [] { requestURI, containerURI, deploymentPath, "" + port} );

	//	Since we have a new message driven host and port now, individual deployments will want to compare
	//	these values to any existing container values. But because there is the possibility that the
	//	values changed from the ones originally obtained within the init method, this will be a good
	//	place to know when a Deployment Unit is running in a new location. We do not change the
	//	reported new one to be the m_containerURI for TopManager. We must so do in the branch taken
	//	when we do the comparison below.
		String startupCondition;

		// Without tryURLs the URIs found in initialize are kept unchanged, and only the startup
		// condition is recorded.
		if( m_tryURLs ) {
			
			//	Ensure the deploymentPath is relative
			if(deploymentPath.startsWith("/"))
				deploymentPath = deploymentPath.substring(1);
			
			//	Append the UR service path if given
			String urRelative = getProperty("com.raldevik.container.UrServiceURL");
			// Appended with no separator added, so the property value must supply its own.
			if(urRelative != null)
				deploymentPath += urRelative;
			
			if(shouldPerformURLChecking()) {
				//	Only do the URLChecking if we do not have a fully assured configured URI.
				//	Otherwise we are going to test the URL somehow when we have no degree of
				//	confidence.
				synchronized(m_firstRequestLock) {
					// Created under m_firstRequestLock because checkURL reads m_urlChecker under
					// the same lock. The findURL call below runs without it.
					m_urlChecker = new URLCheckerHelper(
							(m_containerURI != null ? m_containerURI.toString() : null),
							m_relativeURI, containerURI, deploymentPath, getRequiredPathElement(),
							scheme, port);
				}
				boolean found = m_urlChecker.findURL();
				URI goodUri;
				// A failed search is tolerated only when the checker saw authorization errors. In
				// that case its good URI is used anyway. Any other failure aborts with the
				// checker's error text.
				if(!found) {
					if(!m_urlChecker.hadAuthErrors()) {
						String errors = m_urlChecker.getErrors();
						m_logger.log(Level.WARNING, errors);
						throw new ServletException(errors);
					}
					goodUri = m_urlChecker.getGoodURI();
					m_logger.log(Level.FINE, "Got authorization errors checking URLs - using request URI {0}",
							goodUri);
				} else {
					goodUri = m_urlChecker.getGoodURI();
				}
				// The good URI is split into host part and path. The path is trimmed of both
				// slashes, e.g. "/app/" becomes "app".
				containerURI = UriUtil.getHostPortion(goodUri);

				deploymentPath = goodUri.getPath();
				if(deploymentPath.startsWith("/"))
					deploymentPath = deploymentPath.substring(1);
				if(deploymentPath.endsWith("/"))
					deploymentPath = deploymentPath.substring(0, deploymentPath.length()-1);
				
			} else {
				// If we shouldn't perform checking AND we have an m_containerURI
				// then use it.  Otherwise (m_containerURI is null), we do the best
				// we can with a container URI computed from the request URI.  If this
				// container doesn't do URL checking then it is important that we
				// use the request URI if we don't have another option.
				if (m_containerURI != null)
					containerURI = m_containerURI.toString();
			}
			

			// Left null until the container URI parses, so the catch below can tell which of the
			// two values was malformed.
			URI cURI = null;
			URI dURI;
			try {
				cURI = new URI(containerURI);

				dURI = UriUtil.appendRelativePath(cURI, deploymentPath);

			} catch( URISyntaxException me ) {
				String property, value;
				//	If we reach this point there is something wrong with either the calculated value
				//	of the container's URI (if cURI is still null) or the request's URI (if cURI,
				//	instead, was properly initialized). So let's set the proper values for exception reporting.
				if (cURI == null) {
					property = "com.raldevik.container.ContainerURL";
					value = containerURI;
				} else {
					property = "com.raldevik.container.RelativeDeploymentURL";
					value = deploymentPath;
				}
				ServletException e =
					new ServletException( Package.errors.getFormatted( "malformed-url-prop",
						new Object [] { m_deploymentName,
										property,
										value,
										me.toString() } ) );
										
				m_logger.log( Level.SEVERE,  e.toString() );
				throw e;
			}

			// We set these regardless, but use the previous container/deployment
			// URI flags to determine if we switch and set the previous values to the
			// new ones we calculated above.
			if( (m_containerURI != null) && (cURI.equals(m_containerURI)) )
					startupCondition = "COMPUTED CONTAINER URI";
			else {
				startupCondition = "MESSAGE CONTAINER URI";
				m_containerURI = cURI;
				m_containerURIFromMsg = true;
			}

			if( (m_deploymentURI != null) && (dURI.equals(m_deploymentURI)) )
					startupCondition += " AND COMPUTED DEPLOYMENT URI";
			else {
				startupCondition += " AND MESSAGE DEPLOYMENT URI";
				// m_relativeURI is replaced together with m_deploymentURI so
				// getDeploymentRelativeURI stays consistent with it.
				m_relativeURI = deploymentPath;
				m_deploymentURI = dURI;
			}

		//	Else, If from control connection and deployment is configured, then everything is good.		
		} else if( m_tryURLs )
			startupCondition = "EXISTING INSTANCE URI";
		else {
			// This could be informational for configurations which override the
			// "try to see what the URI is" behaviour.
			startupCondition = "CONFIGURED URI";
		}

		//	If this deployment is the special central location, then
		//	attempt a license check
		if ("btmcentral".equals(m_relativeURI)) {
			//	Before we get going, let's check the validity of our license. This
			//	really is only required for 1 instance collecting statistics so it is
			//	done only for central.
			String startupmsg = checkLicenseValidity();
			
			if (startupmsg!=null)
				m_logger.log(APLevel.INFO,"{0} License Check Result: {1}", new Object [] { m_deploymentURI, startupmsg } );
		}

		//	Finally some user feedback
		if( m_logger.isLoggable(Level.INFO) )
			m_logger.log(Level.INFO, "{0} got firstRequest {1} - {2}",
				new Object [] { m_deploymentURI, requestURI, startupCondition });
	}
	
	
	/**
	 * Subclasses return false to skip probing. The configured container URI is then used, or the
	 * request's one when none is configured.
	 */
	protected boolean shouldPerformURLChecking() {
		return true;
	}
	
	/**
	 * Sets the tryURLs flag, which tells processFirstRequest whether to attempt URL checking.
	 */
	public void tryURLs() { m_tryURLs = true; }
	/**
	 * False by default. It is set only through tryURLs.
	 */
	protected boolean m_tryURLs	= false;

	/*****************
	 * Returns true if the delegate has received the first request and processFirstRequest
	 * has completed execution.
	 ****************/
	public boolean gotFirstRequest() {
		synchronized(m_firstRequestLock) {
			// True only once doProcessFirstRequest and initServices have both returned.
			return !m_firstRequest;
		}
	}

	/**
	 * The message is built once on first use and cached. That first call also prints every
	 * collected stack trace.
	 */
	public class ServiceInitException extends ServletException {
		private Collection m_exceptions;
		private String m_error;
		
		ServiceInitException(Collection e) {
			m_exceptions = e;
		}
		
		public synchronized String getMessage() {
			if (m_error == null) {
				StringBuffer exList = new StringBuffer();
				for (Iterator i = m_exceptions.iterator(); i.hasNext();) {
					// Every element of the collection must be an Exception, or this cast fails.
					Exception e = (Exception)i.next();
					e.printStackTrace();
					exList.append(e.toString());
					exList.append("\n");
				}
				String fmt;
				try {
					fmt = Package.errors.getString("startup-services-exceptions");
				} catch(MissingResourceException e) {
					// Fallback text used when the resource bundle lacks the key.
					fmt = "Could not start service(s) due to error(s):\n{0}";
				}
				m_error = MessageFormat.format(fmt, exList);
			}
			return m_error;
		}
	}
	
	/**
	 * Defaults for a standalone server without a license check; server-specific subclasses
	 * override these.
	 */
	public boolean isStandaloneServer() {	return true; }
	public boolean isAdminServer() {	return false; }
	public boolean isManagedServer() {	return false; }
	public String getAdminServerURL() { return null; }
	public String getLocalServerName() { return null; }
	public String getAppServerDomainName() { return null; }
	
	public String getLoggingProperty(String key) { return null; }
	public boolean isLicenseValid() {	return true; }
	public String getLicenseError() {	return null; }
	public String checkLicenseValidity() { return null; }
	
	/**
	 * Returns the settings of the emreposdb connection, or null if it is not defined.
	 * This implementation always returns null.
	 * @return Map of connection settings
	 */
	public Map getEMReposConnection() {
		return null;
	}
}
