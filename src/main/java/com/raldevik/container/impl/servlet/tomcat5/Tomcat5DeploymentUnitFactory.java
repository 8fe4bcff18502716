/*
 * Builds Tomcat5DeploymentUnit instances for the servlet deployment-unit machinery;
 * establishFactory installs a new instance through the inherited setServletDUFactory, and its
 * createDU passes each servlet context and storage directory to the Tomcat 5 unit's constructor.
 */
package com.raldevik.container.impl.servlet.tomcat5;

import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class Tomcat5DeploymentUnitFactory extends ServletDeploymentUnitFactory {
    private static boolean _apDoNotTranslate;

    protected ServletDeploymentUnit createDU(ServletContext ctx, String storageDir) throws ServletException {
        return new Tomcat5DeploymentUnit(ctx, storageDir);
    }

    public static void establishFactory() {
        setServletDUFactory(new Tomcat5DeploymentUnitFactory());
    }
}
