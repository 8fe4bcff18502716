/*
 * Detects a JBoss 4.3 web container and switches deployment-unit creation to the JBoss factory.
 * initialize registers the module with ServletDeploymentUnitFactory as a container module, and
 * checkContext inspects a servlet context and calls JBoss43DeploymentUnitFactory.establishFactory
 * only when it matches; the other lifecycle callbacks do nothing.
 */
package com.raldevik.container.impl.servlet.jboss;

import com.raldevik.container.impl.servlet.ServletContainerModule;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class JBoss43Module implements ModmanModule, ServletContainerModule {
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
        m_logger.fine("JBoss 43 Servlet Deployment Unit Module  checking context " + ctx);
        // A null context returns before any dereference; otherwise the context class name must
        // contain "catalina" and the server info must contain "JBossWeb/2", e.g.
        // "JBossWeb/2.0.1.GA", or the factory is left untouched.
        if ((ctx == null) || (ctx.getClass().getName().indexOf("catalina") == -1) || (ctx.getServerInfo().indexOf("JBossWeb/2") == -1)) {
            return;
        }

        JBoss43DeploymentUnitFactory.establishFactory();
    }
}
