/*
 * Plugs JBoss 4.3 deployment units into the servlet deployment-unit machinery: establishFactory
 * installs a new instance through the inherited setServletDUFactory, and that instance's createDU
 * builds a JBoss43DeploymentUnit for each servlet context and storage directory it is given.
 */
package com.raldevik.container.impl.servlet.jboss;

import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class JBoss43DeploymentUnitFactory extends ServletDeploymentUnitFactory {

    /**
     * Create a new Deployment Unit
     */
    protected ServletDeploymentUnit createDU(ServletContext ctx, String storageDir) throws ServletException {
        return new JBoss43DeploymentUnit(ctx, storageDir);
    }

    public static void establishFactory() {
        setServletDUFactory(new JBoss43DeploymentUnitFactory());
    }
}
