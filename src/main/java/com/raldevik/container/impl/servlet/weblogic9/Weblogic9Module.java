/*
 * Adds itself to the servlet deployment unit factory's container modules when the backplane
 * initializes it. Its checkContext then establishes the WebLogic 9 deployment unit factory only
 * for a context whose server info contains "WebLogic Server 9".
 */
package com.raldevik.container.impl.servlet.weblogic9;

import com.raldevik.container.impl.servlet.ServletContainerModule;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Recognizes a WebLogic 9 servlet context and establishes the WebLogic 9
 * deployment unit factory for it.
 */
public class Weblogic9Module implements ModmanModule, ServletContainerModule {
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
        m_logger.fine("Weblogic9 Servlet Deployment Unit Module  checking context " + ctx);
        // The match is a case-sensitive substring test. A null context or any other server info
        // returns without establishing a factory.
        if ((ctx == null) || (ctx.getServerInfo().indexOf("WebLogic Server 9") == -1)) {
            return;
        }

        Weblogic9DeploymentUnitFactory.establishFactory();
    }
}
