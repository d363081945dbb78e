/*
 * Checks the instance scanner against real folders: a scan must return only subfolders that hold
 * packversion.txt, ordered by folder modification time with the newest first and with each version
 * trimmed, and must give an empty list for a folder that does not exist. A folder chosen by hand
 * that has no version file must still be accepted, marked as manual, with no version and its
 * folder name as the display name.
 */
package com.rennedex.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennedex.updater.model.InstanceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstanceScannerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final InstanceScanner scanner = new InstanceScanner();

    @Test
    public void scanListsOnlyPacksWithVersionFileNewestFirst() throws IOException {
        File instances = temporaryFolder.newFolder("Instances");
        // Alpha gets the older stamp, so the expected order (Beta first) runs against alphabetical
        // order and can only come from the modification times.
        File older = createPack(instances, "Alpha", "1.0.0\n", 1000000000000L);
        // The padding, like the trailing newline above, checks that the scanner trims the file
        // content, giving "2.0.0".
        File newer = createPack(instances, "Beta", "  2.0.0  ", 2000000000000L);
        // A folder without packversion.txt, which is why the scan must report 2 packs and not 3.
        new File(instances, "NotAPack").mkdirs();

        List<InstanceInfo> found = scanner.scan(instances);

        assertEquals(2, found.size());
        assertEquals(newer, found.get(0).getDirectory());
        assertEquals("2.0.0", found.get(0).getVersion());
        assertEquals(older, found.get(1).getDirectory());
        assertEquals("1.0.0", found.get(1).getVersion());
        // A path that does not exist must give an empty list rather than throw.
        assertTrue(scanner.scan(new File(instances, "Missing")).isEmpty());
    }

    @Test
    public void manualSelectionWithoutVersionFileHasNoVersion() throws IOException {
        InstanceInfo manual = scanner.createManualSelection(temporaryFolder.newFolder("OldPack"));

        assertTrue(manual.isManuallySelected());
        assertFalse(manual.isVersionDetected());
        assertNull(manual.getVersion());
        assertEquals("OldPack", manual.getDisplayName());
    }

    private File createPack(File instances, String name, String version, long lastModified) throws IOException {
        File pack = new File(instances, name);
        pack.mkdirs();
        Files.write(new File(pack, "packversion.txt").toPath(), version.getBytes(StandardCharsets.UTF_8));
        // The stamp is set after the version file is written, because creating a file inside the
        // folder can change the folder's own modification time.
        pack.setLastModified(lastModified);
        return pack;
    }
}
