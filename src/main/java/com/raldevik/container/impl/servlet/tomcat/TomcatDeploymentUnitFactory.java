/*
 * Builds TomcatDeploymentUnit instances for the servlet deployment-unit machinery;
 * establishFactory installs a new instance through the inherited setServletDUFactory, and its
 * createDU passes each servlet context and storage directory to the Tomcat unit's constructor.
 */
package com.raldevik.container.impl.servlet.tomcat;

import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class TomcatDeploymentUnitFactory extends ServletDeploymentUnitFactory {
    private static boolean _apDoNotTranslate;

    protected ServletDeploymentUnit createDU(ServletContext ctx, String storageDir) throws ServletException {
        return new TomcatDeploymentUnit(ctx, storageDir);
    }

    public static void establishFactory() {
        setServletDUFactory(new TomcatDeploymentUnitFactory());
    }
}
