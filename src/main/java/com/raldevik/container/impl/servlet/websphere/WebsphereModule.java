package com.raldevik.container.impl.servlet.websphere;

import com.raldevik.container.impl.servlet.ServletContainerModule;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;
import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * This module's sole purpose is to recognize that Websphere is being used to deploy the domain and,
 * if it is, to substitute the special Websphere version of the deployment unit factory.
 */

public class WebsphereModule
   implements ModmanModule, ServletContainerModule
{

   /**
    * Registers this module with the servlet deployment unit factory.
    */
   public void initialize(IModmanBackplane bp)
   {
      ServletDeploymentUnitFactory.addContainerModule(this);
   }

   /**
    * Override to no-op.
    */
   public void initializationComplete(IModmanBackplane bp)
   {
   }

   /**
    * Override to no-op.
    */
   public void destroy(IModmanBackplane bp)
   {
   }

   /**
    * Installs the Websphere deployment unit factory if the context belongs to an IBM container.
    */
   public void checkContext(ServletContext ctx)
   {
      m_logger.fine("Websphere Servlet Deployment Unit Module  checking context " + ctx);
      
      // Detection relies only on the context's class name containing "com.ibm". A null context or
      // another container leaves the current factory in place, and every matching context installs
      // a fresh factory.
      if (ctx != null && ctx.getClass().getName().indexOf("com.ibm") != -1)
         WebsphereDeploymentUnitFactory.establishFactory();
         
   }

   

   /**
    * Our logger for this class
    */
   private static Logger m_logger = APLogManager.getLogger("com.raldevik.container.servlet");
   
private static boolean _apDoNotTranslate;
}
