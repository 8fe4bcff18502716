package com.raldevik.container.impl.servlet.websphere;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.impl.websphere.Websphere6ContainerInformation;
import com.raldevik.util.StackTrace;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.io.File;

import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * {@inheritDoc}  All Information about the container is passed to the
 * {@link Websphere6ContainerInformation} class for use as container information.
 *
 */
public class WebsphereV6DeploymentUnit extends WebsphereDeploymentUnit
{

   /**
    * Constructs a <i>WebsphereV6DeploymentUnit</i> for the provided Websphere
    * container and storage directory.
    *
    * @param ctx  The ServletContext which represents the application for this DU.
    * @param storageDir  The storage directory to associate with this unit.
    *                    Can be <code>null</code>.
    *
    * @exception ServletException if the deployment unit cannot be created.
    */
   WebsphereV6DeploymentUnit(ServletContext ctx, String storageDir)
      throws ServletException
   {
      // pass to super, no qualifier
      super(ctx, storageDir);
   }
   
   /**
    * Any exception while building the Websphere 6 information is logged with its stack trace, and
    * the generic information is used instead.
    */
   protected ContainerInformation buildContainerInformation()
   {
      try
      {
         return new Websphere6ContainerInformation(m_ctx.getServerInfo());
      }
      catch (Exception e)
      {
         m_logger.warning("Failed to obtain information about the server. Exception - " + StackTrace.getStackTrace(e));

         return super.buildContainerInformation();
      }
   }

   /**
    * Returns a <I>File</I> in which the location of the deployment is contained.
    *
    * This implementation uses the parts of the servlet temporary directory
    * under Websphere's "temp" directory. Without a temporary directory it
    * uses the node and server names and the innermost parts of the directory
    * structure under the "installedApps" directory of Websphere.
    *
    * @param parent The directory which is to be used as the root of the control
    *               directory.  This can be <b>null</b>, in which case an
    *               implementation specific default can be used.  A reference to
    *               it should be maintained until all deployment unit storages
    *               have been released.
    * @param ctx    The servlet context.
    *
    * @exception ServletException if the generic location cannot be determined.
    */
   protected File getUniqueDeploymentPath(File parent, ServletContext ctx)
      throws ServletException
   {
      String deployName = "";

      // This version tries the temporary directory first and falls back to the installed path, the
      // reverse of the base class.
      File tDir = (File)ctx.getAttribute("javax.servlet.context.tempdir");

      if (tDir != null)
      {
         while (tDir != null && !tDir.getName().equalsIgnoreCase("temp"))
         {
            // Uses File.separator rather than "/"; e.g. ".../temp/n1/s1/app/web.war" gives
            // "n1/s1/app/web.war/" with the platform separator.
            deployName = tDir.getName() + File.separator
                       + deployName;

            tDir = tDir.getParentFile();
         }

         if (tDir == null)
         {
             m_logger.severe("Didn't find temp in the temporary directory for a " +
                             "servlet. This is not expected since this code " +
                             "only runs on Websphere.");
             m_logger.info("Reverting to generic location.");

             return super.getUniqueDeploymentPath(parent, ctx);
         }

         // Steps above temp so "btmstorage" sits beside it.
         tDir = tDir.getParentFile();
      }
      else // use the old approach as a failsafe
      {
         AdminService adminService = null;
              
         adminService = AdminServiceFactory.getAdminService();
              
         // The local server's ObjectName carries the node and server names as its "node" and
         // "name" key properties.
         ObjectName localServer = adminService.getLocalServer();
         String nodeName = localServer.getKeyProperty("node");
         String serverName = localServer.getKeyProperty("name");

         // This branch needs a non-null real path; 16 is the length of "/WEB-INF/web.xml".
         String webXmlLoc = ctx.getRealPath("WEB-INF/web.xml");
         // strip the trailing "/WEB-INF/web.xml"
         tDir = new File(webXmlLoc.substring(0,webXmlLoc.length() -16));

         int dirCount = 0;

         while (null != tDir && !tDir.getName().equalsIgnoreCase("installedApps"))
         {
            // dirCount counts levels walked, so ".../installedApps/cell/app.ear/web.war" keeps
            // only "app.ear/web.war/".
            if (dirCount++ < 2)
            {
               // Only keep the two innermost directory levels
               deployName = tDir.getName() + File.separator
                          + deployName;
            }
            tDir = tDir.getParentFile();
         }

         // If installedApps was never found, tDir stays null and, without a parent, the storage
         // path below becomes relative to the working directory.
         if (tDir != null)
            tDir = tDir.getParentFile();

         // e.g. node "n1", server "s1" and "app.ear/web.war/" give "n1/s1/app.ear/web.war/",
         // separating servers that share the same installed tree.
         deployName = nodeName + File.separator
                    + serverName + File.separator
                    + deployName;
      }

      if (parent != null)
      {
         tDir = new File(parent, deployName);
      }
      else
      {
         tDir = new File(tDir, "btmstorage");
         tDir = new File(tDir, deployName);
      }

      if (!tDir.exists())
         tDir.mkdirs();

      if (!tDir.exists() || !tDir.isDirectory())
      {
         // we can't use this one
         logUnwritable(parent, tDir);

         m_logger.info("Reverting to generic location.");

         // bubble to super
         return super.getUniqueDeploymentPath(parent, ctx);
         
      }

      m_logger.fine("Using the servlet temporary directory '"
                      + tDir.toString()
                      + "' for persistent storage.");

      return tDir;
   }

private static boolean _apDoNotTranslate;
}
