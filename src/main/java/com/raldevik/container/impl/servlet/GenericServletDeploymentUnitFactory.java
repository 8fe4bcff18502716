package com.raldevik.container.impl.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The deployment unit factory for servlet containers that no container module claims.
 */
public class GenericServletDeploymentUnitFactory extends ServletDeploymentUnitFactory {
    private static boolean _apDoNotTranslate;

    protected ServletDeploymentUnit createDU(ServletContext ctx, String storageDir) throws ServletException {
        return new GenericServletDeploymentUnit(ctx, storageDir);
    }
}
