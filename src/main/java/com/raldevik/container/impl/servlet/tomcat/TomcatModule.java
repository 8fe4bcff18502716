/*
 * Detects a Tomcat 4 web container and switches deployment-unit creation to the Tomcat factory.
 * initialize registers the module with ServletDeploymentUnitFactory as a container module, and
 * checkContext calls TomcatDeploymentUnitFactory.establishFactory only for a matching context; the
 * other lifecycle callbacks do nothing.
 */
package com.raldevik.container.impl.servlet.tomcat;

import com.raldevik.container.impl.servlet.ServletContainerModule;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class TomcatModule implements ModmanModule, ServletContainerModule {
    private static boolean _apDoNotTranslate;

    static private Logger m_logger = APLogManager.getLogger("com.raldevik.container.servlet");

    public void initialize(IModmanBackplane bp) {
        ServletDeploymentUnitFactory.addContainerModule(this);
    }

    public void checkContext(ServletContext ctx) {
        m_logger.fine("Tomcat Servlet Deployment Unit Module  checking context " + ctx);
        // A null context returns early; otherwise the class name must contain "catalina" and the
        // server info "Apache Tomcat/4", e.g. "Apache Tomcat/4.1.31", while "Apache Tomcat/5.5"
        // does not match.
        if ((ctx == null) || (ctx.getClass().getName().indexOf("catalina") == -1) || (ctx.getServerInfo().indexOf("Apache Tomcat/4") == -1)) {
            return;
        }

        TomcatDeploymentUnitFactory.establishFactory();
    }

    public void initializationComplete(IModmanBackplane bp) {
    }

    public void destroy(IModmanBackplane bp) {
    }
}
