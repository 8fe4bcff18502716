/*
 * Makes WebLogic 9 deployment units: after establishFactory installs this factory through
 * setServletDUFactory, createDU builds a Weblogic9DeploymentUnit for the given servlet context and
 * storage directory.
 */
package com.raldevik.container.impl.servlet.weblogic9;

import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class Weblogic9DeploymentUnitFactory extends ServletDeploymentUnitFactory {
    private static boolean _apDoNotTranslate;

    /**
     * A ServletException from the unit's constructor passes straight to the caller.
     */
    protected ServletDeploymentUnit createDU(ServletContext ctx, String storageDir) throws ServletException {
        return new Weblogic9DeploymentUnit(ctx, storageDir);
    }

    public static void establishFactory() {
        setServletDUFactory(new Weblogic9DeploymentUnitFactory());
    }
}
