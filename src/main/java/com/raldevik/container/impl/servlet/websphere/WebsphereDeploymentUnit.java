package com.raldevik.container.impl.servlet.websphere;

import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.util.storage.PersistentStorage;
import com.raldevik.util.storage.impl.FileStorage;
import com.raldevik.util.text.TextManager;

import java.io.File;
import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * An extension of a servlet deployment unit which provides services specific to Websphere.
 *
 */
public class WebsphereDeploymentUnit extends ServletDeploymentUnit
{
   /**
    * The textual representation of some of the Websphere Exceptions
    */
   private static TextManager errors;

    
/**
 * Constructs a <i>WebsphereDeploymentUnit</i> for the provided Websphere
 * container and storage directory.
 *
 * @param ctx  The ServletContext which represents the application for this DU.
 * @param storageDir  The storage directory to associate with this unit.
 *                    Can be <code>null</code>.
 *
 * @exception ServletException if the deployment unit cannot be created.
 */
WebsphereDeploymentUnit(ServletContext ctx,
                          String storageDir)
   throws ServletException
{
   // pass to super, no qualifier
   super(ctx, storageDir);
}

   /**
    * Returns a <I>File</I> in which the location of the deployment is contained.
    *
    * This implementation retrieves the parts of the directory structure under the
    * "installedApps" directory of Websphere, which is used to run a web
    * application. Without a real path it uses the parts of the servlet
    * temporary directory under Websphere's "temp" directory.
    *
    * @param parent The directory which is to be used as the root of the control
    *               directory.  This can be <b>null</b>, in which case an
    *               implementation specific default can be used.  A reference to
    *               it should be maintained until all deployment unit storages
    *               have been released.
    * @param ctx    The servlet context.
    *
    * @exception ServletException if the context has neither a real path nor a
    *                             temporary directory, or the generic location
    *                             cannot be determined.
    */
protected File getUniqueDeploymentPath(File parent, ServletContext ctx) throws ServletException
{
   // getRealPath returns null when the application is not expanded on disk; the temporary
   // directory is then used instead.
   String webXmlLoc = ctx.getRealPath("WEB-INF/web.xml");
   String deployName = "";
   File ourDir = null;
   if (webXmlLoc != null)
   {
      ourDir = new File(webXmlLoc);
      // Both strips ignore case and are each optional, leaving the application root directory.
      if (ourDir.getName().equalsIgnoreCase("web.xml"))
         ourDir = ourDir.getParentFile();
      if (ourDir.getName().equalsIgnoreCase("web-inf"))
         ourDir = ourDir.getParentFile();

      // Collects every directory below installedApps, outermost first with a trailing slash; e.g.
      // ".../installedApps/cell/app.ear/web.war" gives "cell/app.ear/web.war/".
      while (ourDir != null && !ourDir.getName().equalsIgnoreCase("installedApps"))
      {
         deployName = ourDir.getName() + "/" + deployName;
         ourDir = ourDir.getParentFile();
      }

      // Null means the walk went past the filesystem root without meeting installedApps.
      if (ourDir == null)
      {
         m_logger.severe("Didn't find installedApps in the path to web.xml. This is not expected since this code only runs on Websphere.");
         m_logger.info("Reverting to generic location.");
         return super.getUniqueDeploymentPath(parent, ctx);
      }
   }
   else
   {
      // Standard servlet context attribute holding the container's temporary directory as a File.
      ourDir = (File)ctx.getAttribute("javax.servlet.context.tempdir");
      if (ourDir == null)
         throw new ServletException(errors.getText("Websphere-Servlet-Exception"));

      while (ourDir != null && !ourDir.getName().equalsIgnoreCase("temp"))
      {
         deployName = ourDir.getName() + "/" + deployName;
         ourDir = ourDir.getParentFile();
      }

      if (ourDir == null)
      {
         m_logger.severe("Didn't find temp in the temporary directory for a servlet. This is not expected since this code only runs on Websphere.");
         m_logger.info("Reverting to generic location.");
         return super.getUniqueDeploymentPath(parent, ctx);
      }
      // Steps above temp so "btmstorage" is created beside it rather than inside it.
      ourDir = ourDir.getParentFile();
   }
   // With a parent, only deployName is kept and the Websphere root found above is ignored.
   if (parent != null)
   {
      ourDir = new File(parent, deployName);
   }
   else
   {
      ourDir = new File(ourDir, "btmstorage");
      ourDir = new File(ourDir, deployName);
   }
   // The result of mkdirs is not used; existence is checked again below.
   if (!ourDir.exists())
   {
      ourDir.mkdirs();
   }
   // A plain file already at this path also fails, through isDirectory.
   if (!ourDir.exists() || !ourDir.isDirectory())
   {
      // we can't use this one
      logUnwritable(parent, ourDir);
      
      m_logger.info("Reverting to generic location.");
      
      // bubble to super
      return super.getUniqueDeploymentPath(parent, ctx);
   }
   return ourDir;
   
}

/**
 * Returns the name of the directory holding WEB-INF without a ".war" suffix, e.g.
 * ".../shop.war/WEB-INF/web.xml" gives "shop". Returns null when getRealPath is null or the path
 * does not end in web.xml under WEB-INF.
 */
protected String calculateDeploymentName(ServletContext ctx)
{
   String webXmlLoc = ctx.getRealPath("WEB-INF/web.xml");
   String deployName = "";
   File ourDir = null;
   if (webXmlLoc != null)
   {
      ourDir = new File(webXmlLoc);
      if (ourDir.getName().equalsIgnoreCase("web.xml"))
      {
         ourDir = ourDir.getParentFile();
         if (ourDir.getName().equalsIgnoreCase("web-inf"))
         {
            ourDir = ourDir.getParentFile();
            if (ourDir != null)
            {
	            //Check if the WAR ends with a ".war" suffix and remove it.
	            String rval = ourDir.getName();
	            
				// This suffix test is case-sensitive, unlike the name checks above.
				if(rval.endsWith(".war"))
					rval = rval.substring(0, rval.length() - ".war".length());
               return rval;

            }
         }
      }         
   }
   return null;
}

/**
 * Returns a storage rooted at the storage directory, moved up past a WAR
 * and then an EAR directory.
 */
public PersistentStorage getSharedStorage()
   throws IOException 
{
	String WAR_EXT = ".war";
	String EAR_EXT = ".ear";
   // Built once and cached; stays null while m_storage is null.
   if (m_sharedStorage == null && m_storage != null)
   {
      File tStorageDirectory = new File( m_storage.getFileDirectory());
      // Go up from a WAR directory, then from an EAR directory
      if (tStorageDirectory.getName().toLowerCase().endsWith(WAR_EXT))
         tStorageDirectory = tStorageDirectory.getParentFile();
      if (tStorageDirectory.getName().toLowerCase().endsWith(EAR_EXT))
         tStorageDirectory = tStorageDirectory.getParentFile();
      m_sharedStorage = new FileStorage(tStorageDirectory.getAbsolutePath());
      
   }
   
   return m_sharedStorage;
}




/**
 * Looks the name up by JNDI at cell scope, then at server scope, then defers to super. Any lookup
 * failure, including a value that is not a String, counts as not found.
 */
public String getEnvEntry(String propertyName)
   {
         final String WAS_CELL_LEGACY_ENV_PATH = "thisNode/cell/legacyRoot/";
         String envValue = null;
         //
   // 1) Look up the cell scope first:  "thisNode/cell/legacyRoot/"
   //
         InitialContext ic = null;
         try
            {
               ic = new InitialContext();
               envValue = (String) ic.lookup(WAS_CELL_LEGACY_ENV_PATH + propertyName);
            }
         catch (Exception envException)
            {
            }
         finally
            {
               // Each lookup gets its own InitialContext, closed here; errors on close are
               // ignored.
               try { if (ic != null) ic.close(); } catch (Exception closeException) {}
            }
   
         //
   // 2) Look for a variable at server scope if not found yet "thisServer/"
   //
         final String WAS_SERVER_ENV_PATH = "thisServer/";
   
         if (envValue == null)
            {
               // Reset so the finally block never closes the earlier context a second time if the
               // constructor throws.
               ic = null;
               try
                  {
                     ic = new InitialContext();
                     envValue = (String) ic.lookup(WAS_SERVER_ENV_PATH + propertyName);
                  }
               catch (Exception envException)
                  {
                  }
               finally
                  {
                     try { if (ic != null) ic.close(); } catch (Exception closeException) {}
                  }
            }
         
         if (envValue == null)
            return super.getEnvEntry(propertyName);
         else
            return envValue; 
}
   
/**
 * Assigned here from the package's shared error texts.
 */
static
{
   errors = Package.errors;
}

private static boolean _apDoNotTranslate;
}
