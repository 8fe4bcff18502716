/*
 * Tests LicenseCheckHelper on a deployment unit whose storage is a temporary folder. It covers a
 * folder with no licence file and one with a file holding only the expected licence text. In both
 * cases the licence must be invalid with an error reported; only in the second is a file found.
 */
package com.raldevik.container.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.container.DeploymentUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check stays in force.
 */
class LicenseCheckHelperTest {

    @TempDir
    Path dir;

    /**
     * A unit whose storage directory is this test's temporary folder, so the helper looks for the
     * licence there.
     */
    private DeploymentUnit unit() throws Exception {
        Map props = new HashMap();
        props.put("com.raldevik.storageDirectory", dir.toString());
        return TestDeploymentUnitFactory.createInstance(props);
    }

    @Test
    void noLicenceIsInvalid() throws Exception {
        LicenseCheckHelper check = new LicenseCheckHelper(unit());

        assertFalse(check.hasLicenseFile());
        assertFalse(check.isLicenseValid());
        assertNotNull(check.getLicenseError());
    }

    @Test
    void licenceThatDoesNotDecryptIsInvalid() throws Exception {
        // the storage keeps document "license.xml" in the file CURRENT.license.xml
        Files.writeString(dir.resolve("CURRENT.license.xml"), "<license>" + LicenseCheckHelper.getExpectedLicenseText() + "</license>");

        // The file holds the expected text in plain form inside a license element, and the helper
        // must still reject it.
        LicenseCheckHelper check = new LicenseCheckHelper(unit());

        assertTrue(check.hasLicenseFile());
        assertFalse(check.isLicenseValid());
        assertNotNull(check.getLicenseError());
    }
}
