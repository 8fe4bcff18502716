package com.raldevik.util.soa.utils;

/**
 * Receives the resume, pause and destroy callbacks of the deployment unit
 * (registered with the DeploymentUnitLifecycleDriver).
 */
public interface DeploymentUnitLifecycleListener
{
    /** The application resumes. */
    void resume();

    /** The application pauses. */
    void pause();

    /** The application is destroyed. */
    void destroy();
}
