/*
 * Detects a Tomcat 5 web container and switches deployment-unit creation to the Tomcat 5 factory.
 * initialize registers the module with ServletDeploymentUnitFactory as a container module, and
 * checkContext installs the factory only for a matching context; the other lifecycle callbacks do
 * nothing.
 */
package com.raldevik.container.impl.servlet.tomcat5;

import com.raldevik.container.impl.servlet.ServletContainerModule;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class Tomcat5Module implements ModmanModule, ServletContainerModule {
    private static boolean _apDoNotTranslate;
    static private Logger m_logger = APLogManager.getLogger("com.raldevik.container.servlet");

    public void initialize(IModmanBackplane bp) {
        ServletDeploymentUnitFactory.addContainerModule(this);
    }

    public void initializationComplete(IModmanBackplane bp) {
    }

    public void destroy(IModmanBackplane bp) {
    }

    public void checkContext(ServletContext ctx) {
        // Every Throwable is swallowed, so a null context or a failing getServerInfo leaves the
        // current factory in place instead of reaching the caller.
        try {
            m_logger.fine("Tomcat5 Servlet Deployment Unit Module  checking context " + ctx);
            // Matches only when the class name contains "catalina" and the server info contains
            // "Apache Tomcat/5", e.g. "Apache Tomcat/5.5.23".
            if ((ctx.getClass().getName().indexOf("catalina") == -1) || (ctx.getServerInfo().indexOf("Apache Tomcat/5") == -1)) {
                return;
            }

            Tomcat5DeploymentUnitFactory.establishFactory();
        }
        catch (Throwable t) {
        } // ignore errors!!!
    }
}
