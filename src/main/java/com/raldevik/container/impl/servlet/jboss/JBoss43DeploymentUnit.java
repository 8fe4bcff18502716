package com.raldevik.container.impl.servlet.jboss;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.impl.jboss.JBoss43ContainerInformation;
import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.util.StackTrace;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Deployment unit that keeps per-deployment storage in btmstorage two levels above the jboss.web
 * directory, or under a supplied base. It falls back to the superclass location when neither can
 * be used.
 */
public class JBoss43DeploymentUnit extends ServletDeploymentUnit {
    public JBoss43DeploymentUnit(ServletContext ctx, String storageDir) throws javax.servlet.ServletException {
        super(ctx, storageDir);
    }

    /**
     * For JBoss 4.3, the temp path ends with the (unique) deployment unit name,
     * so we can use the filename as the deployment name.
     * <p/>
     * The deploymentName will be the supplied ServletContext's attribute
     * "javax.servlet.context.tempdir"'s file's name, unless that attribute does not exist
     * in which case null is returned.
     * <p/>
     *
     * @param ctx ServletContext to get name from
     * @return The current deployment unit's name or null if it cannot be constructed
     */
    protected String calculateDeploymentName(ServletContext ctx) {
        File tDir = (File) ctx.getAttribute("javax.servlet.context.tempdir");

        // An empty directory name is returned as is here, while the Tomcat variants turn it into
        // null.
        return tDir == null ? null : tDir.getName();
    }


    /**
     * Construct a ContainerInformation appropriate for the container we are loaded
     * within.
     *
     * @return appropriate ContainerInformation for the container we are operating in
     */
    protected ContainerInformation buildContainerInformation() {
        try {
            // Any exception while building the container information is logged, and the
            // superclass's generic information is used instead.
            return new JBoss43ContainerInformation(m_ctx.getServerInfo());
        }
        catch (Exception e) {
            m_logger.warning("Failed to obtain information about the server. Exception - " + StackTrace.getStackTrace(e));
        }

        return super.buildContainerInformation();
    }

    /**
     * Gets & creates a deployment-unique directory for storage.  This implementation uses
     * the servlet context's attribute javax.servlet.context.tempdir's value to find a local
     * file for the deployment unit.  If a storage path base was supplied, a subdirectory
     * named after the deployment unit is created within it.  Otherwise the jboss temp
     * directory is tracked back to the jboss.web directory, and directories are created
     * delving into the btmstorage directory two levels above it to make a place for
     * BusinessTransactionManager storage.
     * <p/>
     * If the subdirectories could not be created, or no file path to the deployment unit
     * could be built, the generic location of our superclass is used.
     * <p/>
     * This is called only during initialization so it can throw any Exception it wants to.
     * <p/>
     *
     * @param base the storage directory, may be null
     * @param ctx  the servlet deployment context
     * @return the storage directory for this deployment unit. should be a unique directory
     *         for this context
     */
    protected File getUniqueDeploymentPath(File base, ServletContext ctx) throws ServletException {

        File tDir = (File) ctx.getAttribute("javax.servlet.context.tempdir");

        // A missing temp dir is fatal here, whereas calculateDeploymentName returns null for the
        // same case.
        if (tDir == null) {
            throw new ServletException("ServletContext.getAttribute(\"javax.servlet.context.tempdir\")" +
                    " returned null!");
        }

        String deploymentName = tDir.getName();

        // A supplied base takes precedence. The result of mkdirs is not checked on this path, so
        // dir is returned whether or not it was created.
        if (base != null) {
            File dir = new File(base, deploymentName);
            if (!dir.exists())
                dir.mkdirs();

            return dir;
        }

        File ourDir = tDir;

        // Find the jboss.web directory, then go two levels up from it

        while (ourDir != null && !ourDir.getName().equalsIgnoreCase("jboss.web"))
            ourDir = ourDir.getParentFile();

        // Example: the temp dir /srv/server/default/work/jboss.web/localhost/app gives the name
        // "app". The search stops at .../jboss.web, which is matched ignoring case. Two parents up
        // is /srv/server/default, so storage goes to /srv/server/default/btmstorage/app.
        if (ourDir != null) {
            ourDir = ourDir.getParentFile(); // work
            if (ourDir != null)
                ourDir = ourDir.getParentFile(); // server/<servername>
        }

        // Reached when no ancestor is named jboss.web, or when that directory sits fewer than two
        // levels below the filesystem root.
        if (ourDir == null) {
            m_logger.severe("servlet temporary directory " + tDir + " not found " +
                    "to be under the work/jboss.web" + "subdirectory. This " +
                    "is unexpected since this code expects to " +
                    "only work with JBoss4.3.");
            m_logger.info("Reverting to generic location.");

            return super.getUniqueDeploymentPath(base, ctx);
        }


        // The mkdirs result is ignored, and the isDirectory test that follows decides success.
        if (ourDir.isDirectory()) {
            ourDir = new File(ourDir, "btmstorage");
            ourDir = new File(ourDir, deploymentName);

            if (!ourDir.exists())
                ourDir.mkdirs();

            if (ourDir.isDirectory())
                return ourDir;
        }

        // Also reached when the server directory found above is not a directory.
        logUnwritable(base, ourDir);
        m_logger.info("Reverting to generic location.");
        return super.getUniqueDeploymentPath(base, ctx);
    }
}
