package com.raldevik.container.impl.servlet.websphere;

import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The responsibility of the Websphere deployment unit factory is to determine version-dependent calculations that
 * differ from version to version of Websphere.
 */
public class WebsphereDeploymentUnitFactory extends ServletDeploymentUnitFactory
{

   /**
    * Override to create a web sphere deployment unit.
    *
    * @param ctx         The servlet context to associate with this
    *                    deployment unit
    * @param storageDir  The storage directory to associate with the
    *                    deployment unit.
    *
    * @return A deployment unit object, can be any subclass of ServletDeploymentUnit
    *
    * @exception ServletException  if the deployment unit cannot be created
    */
   protected ServletDeploymentUnit createDU(ServletContext ctx, String storageDir) throws ServletException
   {
      
      // Servlet containers report this as "name/version"; the version is matched by substring, so
      // "/6.10" would also match "/6.1".
      String serverInfo = ctx.getServerInfo();
      
      if (serverInfo != null)
      {
         // Only 6.0, 6.1 and 7.0 get the V6 unit; 5.1, any other version and null server info all
         // get the base Websphere unit.
         if (serverInfo.indexOf("/5.1") != -1)
         {
            return new WebsphereDeploymentUnit(ctx, storageDir);
         }
         else if (serverInfo.indexOf("/6.0") != -1 || serverInfo.indexOf("/6.1") != -1 || serverInfo.indexOf("/7.0") != -1)
         {
            return new WebsphereV6DeploymentUnit(ctx, storageDir);
         }
      }
      
      return new WebsphereDeploymentUnit(ctx, storageDir);
      
   }

   /**
    * This method can be used to replace the deployment factory used by the system with this one.
    */
   public static void establishFactory()
   {
      // Each call installs a new factory instance in place of the current one.
      setServletDUFactory(new WebsphereDeploymentUnitFactory());
   }

private static boolean _apDoNotTranslate;
}
