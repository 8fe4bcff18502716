package com.raldevik.container.impl.servlet;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.ContainerResources;
import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.FirstRequestConsumer;
import com.raldevik.container.StartupServiceCollector;
import com.raldevik.container.impl.WebApplicationDeploymentUnit;
import com.raldevik.util.Extension;
import com.raldevik.util.ResourceURL;
import com.raldevik.util.StackTrace;
import com.raldevik.util.UriUtil;
import com.raldevik.util.storage.PersistentStorage;
import com.raldevik.util.storage.impl.FileStorage;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ServletDeploymentUnit extends WebApplicationDeploymentUnit 
        implements DeploymentUnit, StartupServiceCollector, FirstRequestConsumer 
{
    private static boolean _apDoNotTranslate;

    /**
     * The servlet context.
     */
    protected ServletContext m_ctx;

    /**
     * The logger.
     */
    protected static Logger m_logger 
            =  APLogManager.getLogger("com.raldevik.container.servlet");

    private static TextManager errors = Package.errors;
    /**
     * JarUrlConnection object is cached for reuse
     */
    private JarURLConnection m_utilJarUrlConnection;
    
    /**
     * Creates a new instance of ServletDeploymentUnit.
     *
     * @param ctx ServletContext object.
     * @param storageDir A storage directory can be explicitly passed in by
     *                   derived classes. If null, the storage directory is
     *                   determined from the ServletContext.
     *
     * @throws ServletException if the storage cannot be created.
     */
    protected ServletDeploymentUnit(ServletContext ctx, String storageDir) 
            throws ServletException
    {
        // Fields are set before initialize() runs, because methods of this class such as
        // buildContainerInformation and initDeploymentPath read m_ctx.
        m_ctx = ctx;
        m_storage = getStorage(ctx, storageDir);
        m_deploymentName = ctx.getServletContextName();
        initialize();
    }

    /**
     * Caches the JarURLConnection of the utility jar, so that its jar file
     * can be closed when the deployment unit is destroyed.
     * @throws javax.servlet.ServletException
     */
    protected void initialize() throws ServletException {
        super.initialize();
        // This properties file is used only to find the jar that holds it. Its contents are never
        // read here.
        String utilErrorFilePath = "com/raldevik/util/Error.properties";
        // A failure is only logged and construction goes on. The connection then stays null, and
        // destroy() skips closing it.
        try {
            m_utilJarUrlConnection = getJarUrlConnection(utilErrorFilePath);
        } catch(IOException ioe) {
            m_logger.warning("Warning! : Could not get the utility jar handle. IO Error encountered is : "+StackTrace.getStackTrace(ioe));
        } catch(Exception e) {
            m_logger.warning("Warning! : Could not get the utility jar handle. Error encountered is : "+StackTrace.getStackTrace(e));
        }
    }

    /**
     * This method returns the JarURLConnection object for caching. By using same
     * resource URL and using JAR URI, we can create JarURLConnection object.
     * @param mapFilePath class loader resource path of a file inside the jar
     * @return JarURLConnection object that is used for caching, or null if
     *         the resource is not found in a jar
     * @throws java.io.IOException
     */
    private JarURLConnection getJarUrlConnection(String mapFilePath) throws IOException{
        JarURLConnection juc = null;
        // If the resource is not found, url is null and the method returns null.
        URL url = (getClass().getClassLoader().getResource(mapFilePath));
        if(url != null){
            if(url.getProtocol().equals("zip")){
                String jarurl = "jar:file:///"+url.toString().substring(4);
                url = new URL(jarurl);
            }else if(url.getProtocol().equals("wsjar")){
                // Removes the leading "ws", e.g. "wsjar:file:/u.jar!/p" becomes
                // "jar:file:/u.jar!/p".
                String jarurl = url.toString().substring(2);
                url = new URL(jarurl);
            }else if(url.getProtocol().equals("file")){
                // Takes the first match from getResources. If that URL is still not a jar URL, no
                // connection is returned.
                Enumeration en = getClass().getClassLoader().getResources(mapFilePath);
                if (en.hasMoreElements()) {
                    url = (URL)en.nextElement();
                }
            }
            // Only jar URLs produce a connection. Any other protocol leaves juc null.
            if(url.getProtocol().equals("jar")){
                URLConnection uc = url.openConnection();
                juc = (JarURLConnection)uc;
            }
        }
        return juc;
    }

    /**
     * Create a container information object from the server info of the
     * servlet context.
     *
     * @return ContainerInformation a container information object.
     */
    protected ContainerInformation buildContainerInformation() {
        return new ServletContainerInformation(m_ctx.getServerInfo());
    }

    protected String initDeploymentPath() {
        // A path from the superclass takes precedence. The computed name is only a fallback.
        String depURL = super.initDeploymentPath();
        if (depURL != null) {
            return depURL;
        }
        depURL = calculateDeploymentName(m_ctx);

        // Now add the UrServiceURL to the deployment path
        if (depURL != null) {
            String urRelative = getProperty("com.raldevik.container.UrServiceURL");

            if (urRelative != null) {
                // Plain concatenation with no separator added, e.g. "app" + "/ur" gives "app/ur".
                depURL = depURL + urRelative;
            }
        }
        return depURL;
    }

    public String composeServiceURI(String serviceRelativeURI) {
        // Throws until m_deploymentURI has been set. The exception message carries the requested
        // relative URI.
        if (m_deploymentURI==null) {
            throw new IllegalStateException(errors.getText("Servlet-Illegal-Exception",new Object[] {serviceRelativeURI}));
        }
        URI svcURI = UriUtil.appendRelativePath(m_deploymentURI, serviceRelativeURI);
        return svcURI.toString();
    }

    public String composeServiceURI(String deploymentName, String serviceRelativeURI) {
        // Resolves the deployment name first and then the service path, both relative to the
        // container URI.
        URI svcURI = UriUtil.appendRelativePath(m_containerURI, deploymentName);
        svcURI = UriUtil.appendRelativePath(svcURI, serviceRelativeURI);
        return svcURI.toString();
    }

    public ResourceURL getResource(String name) throws MalformedURLException 
    {
        return ContainerResources.getResource(m_ctx, name);
    }

    public InputStream getResourceAsStream(String name) {
        return ContainerResources.getResourceAsStream(m_ctx, name);
    }

    /**
     * Gets the value of the override entry for a property, which is the
     * environment entry named propertyName + ".override".
     *
     * @param propertyName the property name value to check.
     *
     * @return the override value, or null if there is none.
     */
    protected String getEnvEntryOverride(String propertyName) {
        String OVERRIDE_SUFFIX = ".override";
        // For "x", this looks up "java:comp/env/x.override".
        return getEnvEntry(propertyName + OVERRIDE_SUFFIX );
    }

    /**
     * Get a native container property.
     *
     * @param propName property name.
     *
     * @return Property value.
     */
    public String getNativeProperty(String propName) {
        return m_ctx.getInitParameter(propName);
    }

    /**
     * Get a string environment entry.
     * The value is retrieved from the standard JNDI java:comp/env namespace.
     *
     * @param	propertyName	The JNDI entry name ( after java:comp/env/ ).
     *
     * @return the entry value, or null if the lookup fails.
     */
    public String getEnvEntry(String propertyName)  {
        String ENV_PREFIX = "java:comp/env/";
        InitialContext ic = null;
        try {
            ic = new InitialContext();
            // Any failure gives null, including a missing name and a non-String value (the cast
            // fails).
            return (String)ic.lookup( ENV_PREFIX + propertyName );
        } catch (Exception envException) {
            return null;
        } finally {
            // The context is closed on every path. Errors while closing are ignored so they cannot
            // replace the result.
            try { if (ic != null) ic.close(); } catch (Exception closeException) {}
        }
    }

    public void reportSevereError(String message) {
        m_ctx.log( message );
    }

    public void log(String message) {
        m_ctx.log( message );
    }

    public boolean hasLog() {
        return true;
    }

    public boolean logAddsTimestamp() {
        return true;
    }

    public boolean hasConsole() {
        return false;
    }

    private PersistentStorage getStorage(ServletContext ctx,
            String existingStorageDir)
            throws ServletException
    {
        File storageDirectory;
        // Order of precedence: explicit directory, then the init parameter, then the derived
        // directory. An empty parameter or "RaldeVikDefault" (any case) counts as unset.
        if (existingStorageDir == null) {
            String sdirName = ctx.getInitParameter( "com.raldevik.storageDirectory" );
            if( sdirName != null && sdirName.length() != 0 && !sdirName.equalsIgnoreCase("RaldeVikDefault")) {
                storageDirectory = new File(sdirName);
            } else {
                storageDirectory = getStorageDirectory(ctx);
            }
        } else {
            storageDirectory = new File(existingStorageDir);
        }

        m_logger.log(Level.INFO, "Servlet deployment using persistent storage {0}.", storageDirectory);

        FileStorage fileStorage;
        try {
            fileStorage = new FileStorage(storageDirectory.getAbsolutePath());
        } 
        // Do not handle fatal exceptions/ ThreadDeath/ etc
        catch( ThreadDeath ex ) {
            throw ex;
        } catch( java.lang.Throwable t ) {
            throw new ServletException(errors.getText("Servlet-Servlet-Exception",
                new Object[] { storageDirectory, t.getMessage(), "com.raldevik.storageDirectory", ctx.getServletContextName() } ), t );
        }


        // Users may modify the Extension class's properties file, which
        // we will place in our storage directory.
        String extDir = new File(storageDirectory,"ext").getAbsolutePath();
        // The extension directory is always the "ext" subdirectory of the chosen storage
        // directory.
        Extension.setProperty("com.raldevik.util.Extension.dir", extDir);

        m_logger.log(Level.INFO, "RaldeVik Extension properties files can be placed in {0}.", extDir);
        
        return fileStorage;
    }

    /**
     * Retrieves the storage directory from the ServletContext.
     *
     * @param ctx ServletContext for this container instance.
     */
    private File getStorageDirectory(ServletContext ctx) throws ServletException {

        File globalDir = null;
        String gdirName = null;
        // The ".override" environment entry wins over the plain property.
        String gdirNameOverride = getEnvEntryOverride( "com.raldevik.globalStorageDirectory" );
        if( gdirNameOverride != null ) {
            gdirName = gdirNameOverride;
        }
        if( gdirName == null ) {
            gdirName = getProperty( "com.raldevik.globalStorageDirectory" );
        }

        // An empty value or "RaldeVikDefault" leaves globalDir null, so the servlet temp directory
        // is used.
        if( gdirName != null && gdirName.length() > 0 && !gdirName.equalsIgnoreCase("RaldeVikDefault")) {
            globalDir = new File(gdirName);
        }
        return getUniqueDeploymentPath(globalDir, ctx);
    }

    protected File getUniqueDeploymentPath(File parent, ServletContext ctx) 
            throws ServletException {
        // Use a directory named after the context under the given parent,
        // falling back to the servlet temp directory for persistent storage.

        File tDir = (File)ctx.getAttribute("javax.servlet.context.tempdir");
        // The temp directory is validated before the parent is considered. A missing or invalid
        // temp directory fails even when a usable parent is given.
        if (tDir==null) {
            throw new ServletException(errors.getText("Servlet-Servlet-Exception4"));
        } else if (!tDir.exists()) {
            throw new ServletException(errors.getText("Servlet-Servlet-Exception2", new Object[] { tDir } ));
        } else if (!tDir.isDirectory()) {
            throw new ServletException(errors.getText("Servlet-Servlet-Exception3", new Object[] { tDir } ));
        } else if (parent != null) {
            // Each context gets its own subdirectory, named after its servlet context name.
            File ourDir = new File(parent, ctx.getServletContextName() );
            if (!ourDir.exists()) {
                ourDir.mkdirs();
            }
            // The result of mkdirs() is not used. Existence is checked again here, which also
            // covers a directory created concurrently.
            if (ourDir.exists() && ourDir.isDirectory()) {
                return ourDir;
            } else {
                // After logging, control falls through to the temp directory.
                logUnwritable(parent, ourDir);
            }
        }
        // Something went awry:
        m_logger.warning( "Using the servlet temporary directory '"
                + tDir.toString() + "' for persistent storage.");
        return tDir;
    }

    /**
     * Logs that the directory specified for storage could not be created.
     */
    protected void logUnwritable(File parent, File ourDir) {
        // Within this class the method is only called with a non-null parent.
        if (parent != null) {
            m_logger.warning("The property "
                    + "com.raldevik.globalStorageDirectory" + " is set to "
                    + parent + ". But the directory " + ourDir + " could not be created there.");
        } else {
            m_logger.warning("Could not create the directory "
                    + ourDir.toString());
        }
    }

    public String getDeploymentDirectory() {
        return m_ctx.getRealPath("/");
    }

    /**
     * Checks the deployment by sending the deployment URL to the URL
     * checker established by the container.
     *
     * @param uri URI of the deployment.
     * @param response Response object for the request.
     *
     * @throws ServletException if the checkURL fails.
     */
    public void checkURL(String uri, HttpServletResponse response) throws ServletException {
        try {
            boolean goodURL = checkURL(uri);

            try {
                // A good URL is answered with 200 and the response bytes. A bad one gets 409
                // Conflict and the failed-response bytes. The content length is set before the
                // body is written.
                if (goodURL) {
                    byte[] b = m_urlChecker.getResponseBytes();

                    response.setContentLength(b.length);
                    response.setContentType(m_urlChecker.getResponseType());
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.getOutputStream().write(b);
                } else {
                    byte[] b = m_urlChecker.getFailedResponseBytes();

                    response.setContentLength(b.length);
                    response.setContentType(m_urlChecker.getResponseType());
                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                    response.getOutputStream().write( b );
                }
            } catch (Exception e) {
                m_logger.severe(e.toString());
                throw new ServletException(e);
            }
        } catch (ServletException se) {
            m_logger.severe(se.toString());
            throw se;
        } catch (RuntimeException e) {
            m_logger.severe(e.toString() + "\n" + StackTrace.getStackTrace(e));
            throw new ServletException(e);
        }
    }

    public void firstRequest(HttpServletRequest req) throws ServletException {
        // Only run if not executed before.
        synchronized (m_firstRequestLock) {
            // Returns early once m_firstRequest is false. This method does not clear the flag.
            if (! m_firstRequest)
                return;
        }

        String requestURI = req.getRequestURL().toString();
        String contextPath = req.getContextPath();

        String containerURI = UriUtil.getHostPortion(requestURI);
        String deployURI = contextPath;
        // "/app" becomes "app". The root context "" stays empty.
        if (deployURI.startsWith("/")) {
            deployURI = deployURI.substring(1);
        }

        processFirstRequest(requestURI, containerURI, deployURI, req.getScheme(), req.getServerPort());
    }

    /**
     * Calculate the deployment name of the web application.
     *
     * @param ctx ServletContext for the servlet.
     *
     * @return Deployment name.
     */
    protected abstract String calculateDeploymentName(ServletContext ctx);

    /**
     * Collects the exceptions of several startup services into one ServletException.
     */
    public class ServiceInitException extends ServletException {
        private Collection m_exceptions;
        private String m_error;

        ServiceInitException(Collection exceptions) {
            m_exceptions = exceptions;
        }

        public synchronized String getMessage() {
            // The message is built once and cached. Every element must be an Exception, otherwise
            // the cast fails. Each one is written on its own line.
            if (m_error==null) {
                StringBuffer exList = new StringBuffer();
                Iterator exceptions = m_exceptions.iterator();
                while (exceptions.hasNext()) {
                    Exception e = (Exception)exceptions.next();
                    exList.append(e.toString());
                    exList.append("\n");
                }
                m_error = Package.errors.getFormatted("startup-services-exceptions",exList);
            }

            return m_error;
        }
    }
    
    public void destroy(){
        // The superclass is torn down first. Then the cached utility jar file is closed.
        super.destroy();
        try{
           if(null != m_utilJarUrlConnection)
            m_utilJarUrlConnection.getJarFile().close();
        }catch(Exception e)
        {
            // A "zip file closed" error means the jar is already closed and is ignored. Other
            // errors are printed, never thrown.
            if(!("zip file closed".equals(e.getMessage())))
                e.printStackTrace();
        }
    }
}
