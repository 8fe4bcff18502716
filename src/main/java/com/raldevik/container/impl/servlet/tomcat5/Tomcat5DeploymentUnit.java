/*
 * Servlet deployment unit for Tomcat 5 that takes its name and storage directory from the
 * context's javax.servlet.context.tempdir file and builds Tomcat5-specific container information
 * from the server info string. Storage lands in btmstorage beside the work directory, or under a
 * supplied base, and each step that cannot find the expected layout or create the directory falls
 * back to the superclass's generic location.
 */
package com.raldevik.container.impl.servlet.tomcat5;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.impl.servlet.ServletDeploymentUnit;
import com.raldevik.container.impl.tomcat5.Tomcat5ContainerInformation;
import com.raldevik.util.StackTrace;
import com.raldevik.util.text.TextManager;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class Tomcat5DeploymentUnit extends ServletDeploymentUnit {
    private static boolean _apDoNotTranslate;
    /**
     * Error texts come from the tomcat package's manager, so the missing-tempdir failure uses the
     * same TomcatDeployment-Servlet-Exception key as TomcatDeploymentUnit.
     */
    private static TextManager errors = com.raldevik.container.impl.servlet.tomcat.Package.errors;

    Tomcat5DeploymentUnit(ServletContext ctx, String storageDir) throws javax.servlet.ServletException {

        super(ctx, storageDir);
    }

    protected ContainerInformation buildContainerInformation() {

        // Any exception while parsing the server info into Tomcat5ContainerInformation is logged
        // with its stack trace, and the superclass's generic information is returned instead.
        try {
            return new Tomcat5ContainerInformation(m_ctx.getServerInfo());
        }
        catch (Exception e) {
            m_logger.warning("Failed to get info from server mbean! Exception - " + StackTrace.getStackTrace(e));
        }

        return super.buildContainerInformation();
    }

    protected File getUniqueDeploymentPath(File base, ServletContext ctx) throws ServletException {

        File tDir = (File) ctx.getAttribute("javax.servlet.context.tempdir");

        if (tDir == null) {
            throw new ServletException(errors.getText("TomcatDeployment-Servlet-Exception"));
        }

        String deploymentUnitName = tDir.getName();
        String pathComponents = deploymentUnitName;
        File ourDir;

        // traverse up to the work directory
        ourDir = tDir.getParentFile();
        // Climbs to the nearest ancestor named exactly "work"; e.g.
        // /srv/tc5/work/Catalina/localhost/shop stops at /srv/tc5/work, with "shop" as the unit
        // name.
        while (ourDir != null && !ourDir.getName().equals("work")) {
            pathComponents = ourDir.getName() + "/" + pathComponents;
            ourDir = ourDir.getParentFile();
        }

        if (ourDir == null) {
            m_logger.severe("servlet temporary directory " + tDir + " does not exist in work " +
                    "subdirectory. This is unexpected since this code expects " +
                    "to only work with Tomcat for now.");
            m_logger.info("Reverting to generic location.");
            return super.getUniqueDeploymentPath(base, ctx);
        }

        // With no base the example resolves to /srv/tc5/btmstorage/shop; with a base it resolves
        // to base/shop.
        if (base == null) {
            // Up one more level to server directory
            ourDir = ourDir.getParentFile();
            ourDir = new File(ourDir, "btmstorage");
        } else {
            ourDir = base;
        }

        ourDir = new File(ourDir, deploymentUnitName);

        if (!ourDir.exists())
            ourDir.mkdirs();

        // Checked again because the result of mkdirs is ignored and a regular file may already
        // occupy the path.
        if (!ourDir.exists() || !ourDir.isDirectory()) {
            logUnwritable(base, ourDir);
            m_logger.info("Reverting to generic location.");
            return super.getUniqueDeploymentPath(base, ctx);
        }

        return ourDir;
    }

    protected String calculateDeploymentName(ServletContext ctx) {
        File tDir = (File) ctx.getAttribute("javax.servlet.context.tempdir");
        String rval = null;
        if (tDir != null) {
            rval = tDir.getName();
            // An empty temp-directory name, as for a filesystem root, is reported as null.
            if (rval != null && rval.length() == 0)
                rval = null;
        }
        return rval;
    }

    public boolean hasConsole() {
        return true;
    }
}
