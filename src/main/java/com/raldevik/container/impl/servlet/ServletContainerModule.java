package com.raldevik.container.impl.servlet;

import javax.servlet.ServletContext;

/**
 * A container-specific module of the servlet deployment unit factory. Each module
 * checks the servlet context and, if the context belongs to its container,
 * establishes its own deployment unit factory.
 */
public interface ServletContainerModule {

    /**
     * Establishes this container's deployment unit factory if the context belongs to it.
     *
     * @param ctx the servlet context of the web application.
     */
    void checkContext(ServletContext ctx);
}
