/*
 * Checks where the locator looks for the CurseForge Instances folder by pointing user.home at an
 * empty temporary folder and creating the candidate folders one at a time.
 */
package com.rennedex.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstancesDirectoryLocatorTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private String originalUserHome;

    @Before
    public void pointUserHomeAtTemporaryFolder() {
        originalUserHome = System.getProperty("user.home");
        // System properties are shared by the whole JVM, so the real value is saved here and put
        // back after each test.
        System.setProperty("user.home", temporaryFolder.getRoot().getAbsolutePath());
    }

    @After
    public void restoreUserHome() {
        System.setProperty("user.home", originalUserHome);
    }

    @Test
    public void findsDocumentsFolderBeforeHomeRootAndNullWhenNoneExists() {
        InstancesDirectoryLocator locator = new InstancesDirectoryLocator();
        // Nothing exists yet under the fake home, so no folder is found and the result is null.
        assertNull(locator.findDefaultInstancesDirectory());

        File homeRoot = new File(temporaryFolder.getRoot(), "curseforge/minecraft/Instances");
        homeRoot.mkdirs();
        assertEquals(homeRoot, locator.findDefaultInstancesDirectory());

        // The home-root folder still exists at this point, so this assertion shows that the
        // Documents path wins when both exist, not just that it is found.
        File documents = new File(temporaryFolder.getRoot(), "Documents/curseforge/minecraft/Instances");
        documents.mkdirs();
        assertEquals(documents, locator.findDefaultInstancesDirectory());
    }
}
