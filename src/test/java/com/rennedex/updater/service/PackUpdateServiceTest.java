/*
 * Runs whole updates against a local HTTP server whose files come from a map each test can change.
 * The server's address is put in the crunchyupdater.updateBaseUrl property before any
 * UpdateServerClient is built, because the client reads that property once in its constructor.
 * Each run builds an UpdateContext from freshly fetched server info, then calls runUpdate with a
 * no-op progress callback and a cancel flag. The tests then check the folders left behind: kept
 * settings, the backup of the previous version, new-install names, cleanup after cancelling, reuse
 * of the cached ZIP, and how a broken package is reported.
 */
package com.rennedex.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rennedex.updater.model.InstanceInfo;
import com.rennedex.updater.model.PackServerInfo;
import com.rennedex.updater.model.ProgressInfo;
import com.rennedex.updater.model.UpdateContext;
import com.rennedex.updater.model.UpdateResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs updates the way the window joins the parts, against a local HTTP server serving a ZIP that
 * each test builds.
 */
public class PackUpdateServiceTest {

    private static final String PACKAGE = "Pack-1.1.0.zip";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * A concurrent map, because the server's handler runs on the server's own thread while tests
     * add and remove entries from the test thread.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    private PackUpdateService service;
    /**
     * Progress is ignored; the tests check only the result and the files on disk.
     */
    private final FileOperations.ProgressCallback ignoreProgress = new FileOperations.ProgressCallback() {
        @Override
        public void onProgress(ProgressInfo progressInfo) {
        }
    };
    private HttpServer server;
    private File instances;
    private File updaterDirectory;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updates/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The key is the path after the context, so a request for /updates/Pack-1.1.0.zip
                // looks up "Pack-1.1.0.zip".
                byte[] body = served.get(exchange.getRequestURI().getPath().substring("/updates/".length()));
                if (body == null) {
                    // A length of -1 sends no body; an unknown name gives 404, which the client
                    // turns into an IOException naming the file and the code.
                    exchange.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    // For HEAD the length header is set by hand and no body is sent; the client
                    // reads this header as the package size.
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream outputStream = exchange.getResponseBody();
                    outputStream.write(body);
                    outputStream.close();
                }
                exchange.close();
            }
        });
        server.start();
        // Keeps the trailing slash, because the client joins file names straight onto the base
        // URL.
        System.setProperty("crunchyupdater.updateBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/");
        service = new PackUpdateService(new UpdateServerClient(), new FileOperations());
        // The leading space and the trailing newlines check that the client trims both text files.
        serve("CurrentVersion.txt", " 1.1.0\n".getBytes(StandardCharsets.UTF_8));
        serve("CurrentPackageFile.txt", (PACKAGE + "\n").getBytes(StandardCharsets.UTF_8));
        serve(PACKAGE, zip("Pack", true));
        // The updater folder sits next to Instances, giving curseforge/CrunchyUpdater with its
        // Cache and Temp subfolders.
        instances = temporaryFolder.newFolder("curseforge", "Instances");
        updaterDirectory = new File(instances.getParentFile(), "CrunchyUpdater");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that clients built later in the same JVM fall back to the default server.
        System.clearProperty("crunchyupdater.updateBaseUrl");
    }

    @Test
    public void checkReadsVersionPackageAndSizeAndNamesMissingFile() throws IOException {
        PackServerInfo info = new UpdateServerClient().fetchCurrentPackInfo();
        assertEquals("1.1.0", info.getVersion());
        assertEquals(PACKAGE, info.getPackageFileName());
        // The size comes from the HEAD request's Content-Length, so it must equal the byte count
        // of the served ZIP.
        assertEquals(served.get(PACKAGE).length, info.getPackageSize());

        // Removing the version file makes the first request of the check answer 404, and the error
        // message must name both the file and the code.
        served.remove("CurrentVersion.txt");
        try {
            new UpdateServerClient().fetchCurrentPackInfo();
            fail("A missing version file must fail the check.");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("CurrentVersion.txt"));
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test
    public void updateRetainsSettingsAndKeepsPreviousVersion() throws IOException {
        File pack = new File(instances, "Pack");
        write(new File(pack, "packversion.txt"), "1.0.0");
        // The ZIP ships options.txt as "fov:70", so keeping "fov:90" shows that existing settings
        // win over the package's copy.
        write(new File(pack, "options.txt"), "fov:90");
        write(new File(pack, "xaero/minimap.txt"), "waypoints");
        // The pack is picked through the scanner so that the InstanceInfo has the same shape the
        // window would pass in.
        InstanceInfo selected = new InstanceScanner().scan(instances).get(0);

        UpdateResult result = run(selected, true, false);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("1.1.0", read(new File(pack, "packversion.txt")));
        assertEquals("fov:90", read(new File(pack, "options.txt")));
        assertEquals("waypoints", read(new File(pack, "xaero/minimap.txt")));
        // With keepPreviousVersion set, the old folder is copied next to the pack under the name
        // "Pack - 1.0.0", the pack name followed by its old version.
        assertEquals("1.0.0", read(new File(instances, "Pack - 1.0.0/packversion.txt")));
        // Temp must still exist after the update but be empty; list() would return null if the
        // folder were gone.
        assertEquals(0, new File(updaterDirectory, "Temp").list().length);
    }

    @Test
    public void newInstallUsesZipRootNameThenNumbersIt() throws IOException {
        // The first new install takes the ZIP's root folder name, "Pack"; the second finds that
        // name taken and gets "Pack (1)".
        assertTrue(run(InstanceInfo.newInstallOption(), false, false).isSuccess());
        assertTrue(run(InstanceInfo.newInstallOption(), false, false).isSuccess());

        assertEquals("1.1.0", read(new File(instances, "Pack/packversion.txt")));
        assertEquals("1.1.0", read(new File(instances, "Pack (1)/packversion.txt")));
    }

    @Test
    public void cancelledUpdateLeavesNoTempFiles() throws IOException {
        // The cancel flag is already true when the update starts, so even with keepDownloadedZip
        // set, nothing may be left in Temp or Cache and no pack folder may be created.
        UpdateResult result = service.runUpdate(context(InstanceInfo.newInstallOption(), false, true), ignoreProgress, new AtomicBoolean(true));

        assertTrue(result.isCancelled());
        assertEquals("Update cancelled.", result.getMessage());
        assertEquals(0, new File(updaterDirectory, "Temp").list().length);
        assertEquals(0, new File(updaterDirectory, "Cache").list().length);
        assertFalse(new File(instances, "Pack").exists());
    }

    @Test
    public void keptZipIsReusedFromCache() throws IOException {
        UpdateContext context = context(InstanceInfo.newInstallOption(), false, true);
        assertTrue(service.runUpdate(context, ignoreProgress, new AtomicBoolean(false)).isSuccess());
        // A kept ZIP is stored in Cache under the package file name given by the server.
        assertTrue(new File(updaterDirectory, "Cache/" + PACKAGE).isFile());

        // The package is no longer served and the same context is reused, so the second run can
        // only succeed by reading the cached ZIP; it installs to "Pack (1)" because "Pack" now
        // exists.
        served.remove(PACKAGE);
        UpdateResult second = service.runUpdate(context, ignoreProgress, new AtomicBoolean(false));

        assertTrue(second.getMessage(), second.isSuccess());
        assertTrue(new File(instances, "Pack (1)/packversion.txt").isFile());
    }

    @Test
    public void packageWithoutVersionFileFailsWithDetails() throws IOException {
        // Replaces the package with a ZIP rooted at "Broken" that lacks packversion.txt; the run
        // must fail without counting as cancelled and without leaving a Broken folder.
        serve(PACKAGE, zip("Broken", false));

        UpdateResult result = run(InstanceInfo.newInstallOption(), false, false);

        assertFalse(result.isSuccess());
        assertFalse(result.isCancelled());
        assertEquals("The updater could not extract the downloaded pack ZIP.", result.getMessage());
        assertTrue(result.getErrorInfo().getDebugDetails().contains("did not contain packversion.txt"));
        assertFalse(new File(instances, "Broken").exists());
    }

    private UpdateResult run(InstanceInfo selected, boolean keepPreviousVersion, boolean keepDownloadedZip) throws IOException {
        return service.runUpdate(context(selected, keepPreviousVersion, keepDownloadedZip), ignoreProgress, new AtomicBoolean(false));
    }

    /**
     * The server info is fetched again for each context, so a test that changes the served files
     * before calling this sees those changes.
     */
    private UpdateContext context(InstanceInfo selected, boolean keepPreviousVersion, boolean keepDownloadedZip) throws IOException {
        return new UpdateContext(instances, updaterDirectory, new File(updaterDirectory, "Cache"), new File(updaterDirectory, "Temp"),
                selected, new UpdateServerClient().fetchCurrentPackInfo(), keepPreviousVersion, keepDownloadedZip, true);
    }

    private void serve(String name, byte[] body) {
        served.put(name, body);
    }

    /**
     * Builds the package ZIP in memory: a root folder entry, an optional packversion.txt holding
     * 1.1.0, and an options.txt whose value differs from the test's own settings.
     */
    private byte[] zip(String root, boolean withVersionFile) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(bytes);
        zipOutputStream.putNextEntry(new ZipEntry(root + "/"));
        if (withVersionFile) {
            zipOutputStream.putNextEntry(new ZipEntry(root + "/packversion.txt"));
            zipOutputStream.write("1.1.0\n".getBytes(StandardCharsets.UTF_8));
        }
        zipOutputStream.putNextEntry(new ZipEntry(root + "/options.txt"));
        zipOutputStream.write("fov:70".getBytes(StandardCharsets.UTF_8));
        zipOutputStream.close();
        return bytes.toByteArray();
    }

    private void write(File file, String text) throws IOException {
        // Parent folders are created first so that nested paths such as xaero/minimap.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(File file) throws IOException {
        // Trimmed so that file content such as "1.1.0\n" compares equal to "1.1.0".
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
}
