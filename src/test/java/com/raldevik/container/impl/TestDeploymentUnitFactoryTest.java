/*
 * Tests that TestDeploymentUnitFactory builds a deployment unit from a property map alone. The
 * container URL, relative deployment URL and storage directory properties set its URIs and
 * storage, and any other key comes back as a property. It also checks that the unit becomes the
 * one the global DeploymentUnitFactory returns, and where shared storage lies.
 */
package com.raldevik.container.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.DeploymentUnitFactory;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deployment unit outside a container.
 */
class TestDeploymentUnitFactoryTest {

    @TempDir
    Path dir;

    @Test
    void unitTakesUrisAndStorageFromItsProperties() throws Exception {
        Map props = new HashMap();
        props.put("com.raldevik.container.ContainerURL", "http://host.example:8080/");
        props.put("com.raldevik.container.RelativeDeploymentURL", "app");
        props.put("com.raldevik.storageDirectory", dir.toString());
        props.put("my.key", "my value");

        DeploymentUnit du = TestDeploymentUnitFactory.createInstance(props);

        assertEquals(new URI("http://host.example:8080/"), du.getContainerURI());
        assertEquals(new URI("http://host.example:8080/app"), du.getDeploymentURI());
        assertEquals("my value", du.getProperty("my.key"));
        // Both sides are canonical, so links or relative forms in the temporary path cannot make
        // the same folder compare unequal.
        assertEquals(dir.toFile().getCanonicalFile(), new File(du.getStorage().getFileDirectory()).getCanonicalFile());
        assertSame(du, DeploymentUnitFactory.getFactory().getInstance());
    }

    @Test
    void sharedStorageBeforeTheUnitsOwnStorage() throws Exception {
        Map props = new HashMap();
        // The unit's storage is the subfolder unit; its shared storage is expected to be the
        // parent, the test's temporary folder.
        props.put("com.raldevik.storageDirectory", Files.createDirectories(dir.resolve("unit")).toString());

        DeploymentUnit du = TestDeploymentUnitFactory.createInstance(props);

        assertEquals(dir.toFile().getCanonicalFile(), new File(du.getSharedStorage().getFileDirectory()).getCanonicalFile());
    }
}
