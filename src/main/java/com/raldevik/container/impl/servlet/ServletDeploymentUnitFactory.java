package com.raldevik.container.impl.servlet;

import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.DeploymentUnitFactory;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A factory for creating an instance of a DeploymentUnit. The deployment unit
 * to create may vary per container, in the same name space. This factory will
 * locate the appropriate DeploymentUnitFactory object to create the
 * correct DeploymentUnit. It accomplishes this by a series of
 * checks pertaining to the javax.servlet.ServletContext.
 *
 */
public abstract class ServletDeploymentUnitFactory extends DeploymentUnitFactory {
    private static boolean _apDoNotTranslate;

    /**
     * Container modules are checked in the order they were added. Duplicates are not filtered.
     */
    private static ArrayList m_containerModules = new ArrayList();

    private static ServletContext m_ctx;

    private static String m_storageDir;

    protected final static Logger m_logger = APLogManager.getLogger("com.raldevik.container.servlet");

    private static ServletDeploymentUnitFactory m_servletDUFactory;

    /**
     * Load the servlet containers.
     */
    static {

        // Each container module is loaded by name. If its class is absent or fails to link, the
        // error is swallowed, so only modules present at runtime get initialized.
        try {
            // load the modules here
            String cn = "com.raldevik.container.impl.servlet.tomcat5.Tomcat5Module";
            ModmanModule tcModule = (ModmanModule)Class.forName(cn).newInstance();
            tcModule.initialize(null);
        } catch (Exception e) {
        } catch (LinkageError e) {
        }

        try {
            String cn = "com.raldevik.container.impl.servlet.tomcat.TomcatModule";
            ModmanModule tcModule = (ModmanModule)Class.forName(cn).newInstance();
            tcModule.initialize(null);
        } catch (Exception e) {
        } catch (LinkageError e) {
        }

        try {
            String cn = "com.raldevik.container.impl.servlet.weblogic.WeblogicModule";
            ModmanModule wlModule = (ModmanModule)Class.forName(cn).newInstance();
            wlModule.initialize(null);
        } catch (Exception e) {
        } catch (LinkageError e) {
        }

        try {
            String cn = "com.raldevik.container.impl.servlet.websphere.WebsphereModule";
            ModmanModule wasModule = (ModmanModule)Class.forName(cn).newInstance();
            wasModule.initialize(null);
        } catch (Exception e) {
        } catch (LinkageError e) {
        }

        try {
            String cn = "com.raldevik.container.impl.servlet.weblogic9.Weblogic9Module";
            ModmanModule wlModule = (ModmanModule)Class.forName(cn).newInstance();
            wlModule.initialize(null);
        } catch (Exception e) {
        } catch (LinkageError e) {
        }

        try {
            String cn = "com.raldevik.container.impl.servlet.jboss.JBoss43Module";
            ModmanModule wlModule = (ModmanModule)Class.forName(cn).newInstance();
            wlModule.initialize(null);
        } catch (Exception e) {
        } catch (LinkageError e) {
        }

    }
    /**
     * Keep this in the protected range.
     */
    protected ServletDeploymentUnitFactory() {
        // Every factory instance registers itself as the inherited m_factory when constructed.
        m_factory = this;
    }

    /**
     * Creates an instance of a DeploymentUnit, or returns the one already
     * created. The container modules are asked to check the servlet context
     * first; if none established a factory, the generic one is used.
     *
     * @return DeploymentUnit
     * @throws ServletException thrown if the deployment unit cannot be created.
     */
    public synchronized static DeploymentUnit createInstance() 
            throws ServletException 
    {
        // Once a unit exists it is always returned, and later setContext values have no effect on
        // it.
        if (m_servletDUFactory!=null) {
            if (m_servletDUFactory.m_unit!=null) {
                return m_servletDUFactory.m_unit;
            }
        }

        if (m_ctx==null) {
            m_logger.fine("ServletDeploymentUnitFactory - has null ServletContext.");
        } else {
            m_logger.fine("ServletDeploymentUnitFactory - looking for servlet deployment unit factory with ServletContext " + m_ctx.getClass().getName());
        }

        // Each module inspects the context, which may be null if setContext was never called. A
        // module that recognizes its container can call setServletDUFactory.
        for (int i=0; i<m_containerModules.size(); i++) {
            ServletContainerModule m = (ServletContainerModule)m_containerModules.get(i);
            m.checkContext(m_ctx);
        }

        // If no module established a factory, the generic one is used.
        if (m_servletDUFactory==null) {
            m_logger.info("Using the generic servlet deployment unit factory");
            m_servletDUFactory = new GenericServletDeploymentUnitFactory();
        }
        m_servletDUFactory.m_unit =  m_servletDUFactory.createDU(m_ctx, m_storageDir);
        return m_servletDUFactory.m_unit;
    }

    /**
     * Provides a deployment unit instance, without knowledge of the context
     * if the unit has been successfully created.
     * @return the deployment unit, or null if none has been created.
     */
    public static DeploymentUnit getDUInstance() {
        // Returns null before createInstance() and after destroyInstance(). This method is not
        // synchronized.
        if(null == m_servletDUFactory) return null;
        return m_servletDUFactory.m_unit;
    }

    /**
     * Creates the DeploymentUnit instance for the container determined by the ServletContext.
     *
     * @param ctx the servlet context.
     * @param storageDirectory an explicit storage directory, or null.
     * @return DeploymentUnit object.
     * @throws ServletException thrown if the deployment unit cannot be created.
     */
    protected abstract ServletDeploymentUnit createDU(ServletContext ctx, String storageDirectory)
            throws ServletException;

    /**
     * Set the servlet deployment unit factory associated with this container.
     * If a factory of another class is already established, the generic factory is used instead.
     */
    protected static void setServletDUFactory(ServletDeploymentUnitFactory f) {
        // Registering a factory of the same class replaces the existing one. Two factories of
        // different classes cancel out to the generic factory.
        if (m_servletDUFactory!=null && m_servletDUFactory.getClass()!=f.getClass()) {
            m_logger.severe("The servlet deployment unit factory " + f.getClass().getName() + 
                    " is trying to overwrite the already established factory " +
                    m_servletDUFactory.getClass().getName() + "on thread " +
                    Thread.currentThread().hashCode());

            m_logger.info("Reverting to generic servlet deployment unit factory");
            m_servletDUFactory = new GenericServletDeploymentUnitFactory();

        } else {
            m_logger.info("Establishing " + f.getClass().getName() + " as the deployment unit factory on thread " +
                    Thread.currentThread().hashCode() );
            m_servletDUFactory = f;
        }
    }

    /**
     * Add a container-specific servlet module to the list of modules to check.
     */
    public static void addContainerModule(ServletContainerModule m) {
        m_containerModules.add(m);
    }

    /**
     * Destroys the current deployment unit and resets the factory state.
     *
     */
    public static synchronized void destroyInstance() {
        // The unit is taken from the inherited factory and must be a ServletDeploymentUnit.
        ServletDeploymentUnit du = (ServletDeploymentUnit)m_factory.getInstance();
        if (du != null) du.destroy();

        // Clearing the factory makes the next createInstance() consult the modules again. The
        // module list itself is kept.
        m_servletDUFactory = null;
        m_ctx = null;
        m_storageDir = null;
    }

    /**
     * Sets the servlet context and storage directory used when the
     * deployment unit is created by createInstance().
     *
     * @param ctx the servlet context.
     * @param oldDir an explicit storage directory, or null.
     */
    public static void setContext(ServletContext ctx, String oldDir) {
        // Takes effect only if called before createInstance() builds the unit.
        m_ctx = ctx;
        m_storageDir = oldDir;
    }

} // ServletDeploymentUnitFactory
