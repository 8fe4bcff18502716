package com.raldevik.container.impl.servlet.weblogic9;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.weblogic9.Weblogic9ContainerInformation;
import com.raldevik.util.StackTrace;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The deployment unit of a web application in WebLogic 9; its container
 * information comes from the server's runtime MBeans.
 */
public class Weblogic9DeploymentUnit extends ServletDeploymentUnit {
    private static boolean _apDoNotTranslate;

    Weblogic9DeploymentUnit(ServletContext ctx, String storageDir) throws ServletException {
        super(ctx, storageDir);
    }

    protected ContainerInformation buildContainerInformation() {
        try {
            return new Weblogic9ContainerInformation(m_ctx.getServerInfo());
        }
        catch (Exception e) {
            m_logger.warning("Failed to get info from the WebLogic runtime MBeans! Exception - " + StackTrace.getStackTrace(e));
        }

        return super.buildContainerInformation();
    }

    /**
     * The deployment name is the servlet context name (WebLogic 9 has the servlet 2.4 API).
     */
    protected String calculateDeploymentName(ServletContext ctx) {
        return ctx.getServletContextName();
    }
}
