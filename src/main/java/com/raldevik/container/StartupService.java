package com.raldevik.container;

/**
 * Facilitates loose binding of initialization logic to the deploymentunit initialization sequence.
 * This interface allows the concept of a "startup service". This is defined as follows :
 * <UL>
 *   <LI> A StartupService is invoked during deployment unit initialization.</LI>
 *   <LI> <CODE>StartupService.init</CODE> has existing access to the <CODE>DeploymentUnit</CODE> structure.</LI>
 * </UL>
 * StartupService's are intended for use when a component(specifically a plugin) needs to intialize itself
 * using a particular <CODE>DeploymentUnit</CODE>, but does not otherwise need access to a lifecycle event.
 * 
 * The setSettings() method of a plugin, for example, is part of the component lifecycle.
 * If this method required access to a particular <CODE>DeploymentUnit</CODE> it would be receive one or more
 * <CODE>DeploymentUnitInitializationCallback</CODE> objects that could register <CODE>DeploymentUnitInitializationListener</CODE>'s.
 * The plugin could then imediate such an listener register, which would be triggered when the requested <CODE>DeploymentUnit</CODE>
 * had completed its intializtion.  This is how a plugin can indicate that its setSettings() method is ready to return.
 * 
 * However, some plugins may actually want access to a <CODE>DeploymentUnit</CODE> during setSettings() processing.
 * If we made them use the <CODE>DeploymentUnitInitializationCallback</CODE> strategy above, this would push back component lifecycle completion.
 * By adding a simple lifecycle dependency on "startup services" the container can make the information available while still fullfilling component lifecycles.
 * So a plugin (for example) can register a StartupService instance with the container during setSettings().  After setSettings() is done,
 * but before the plugin starts processing the <CODE>DeploymentUnit</CODE> a few other steps will need to occur.
 * The container will initialize the <CODE>DeploymentUnit</CODE> and then notify each StartupService of the resulting <CODE>DeploymentUnit</CODE>
 * and allow the StartupService to do any work with the <CODE>DeploymentUnit</CODE>.  This is a very simple and effective way to get access to a particular
 * <CODE>DeploymentUnit</CODE> without introducing complicated lifecycle dependencies on component initialization.
 */

public interface StartupService {

    /**
      * A <CODE>DeploymentUnit</CODE> has been instantiated and intiailized.
      *
      * @param du <CODE>DeploymentUnit</CODE> that has just been created and initialized.
      * @exception Exception If such is thrown, the container is made aware during startup.
      */
    public void init(DeploymentUnit du) throws Exception;
 
}
