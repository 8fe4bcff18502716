package com.raldevik.container.impl.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The deployment unit of a web application in a servlet container that no
 * container module claims. Its deployment name is the context path.
 */
public class GenericServletDeploymentUnit extends ServletDeploymentUnit {
    private static boolean _apDoNotTranslate;

    GenericServletDeploymentUnit(ServletContext ctx, String storageDir) throws ServletException {
        super(ctx, storageDir);
    }

    protected String calculateDeploymentName(ServletContext ctx) {
        return ctx.getContextPath();
    }
}
