package com.raldevik.container;

/**
 * For the 'startup service' concept see StartupService interface definition.
 */

public interface StartupServiceCollector {

    /**
      * Register a startup service.  This allows a service to execute code upon deployment unit intialization.
      * Services instances are intended for use when a component(specifically a plugin) needs to intialize itself
      * using a particular <CODE>DeploymentUnit</CODE>, but does not otherwise need access to a lifecycle event.
      *
      * @param service <CODE>StartupService</CODE> instance to run at deployment unit initialization.
      * @exception Exception If such is thrown, the container is made aware during startup.
      */
    public void addStartupService(StartupService service) throws Exception;
 
}
