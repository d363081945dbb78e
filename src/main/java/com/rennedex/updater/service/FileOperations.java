/*
 * File-system helpers for the update process: creating directories, copying, deleting and moving
 * trees, streaming a download to disk, and unpacking a zip archive. Download and extraction report
 * through a ProgressCallback and poll a CancellationToken between chunks or entries, stopping with
 * UpdateCancelledException. Parent directories are created on demand, so callers can pass targets
 * whose parents do not exist yet.
 */
package com.rennedex.updater.service;

import com.rennedex.updater.model.ProgressInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileOperations {

    public interface ProgressCallback {
        void onProgress(ProgressInfo progressInfo);
    }

    /**
     * Polled cooperatively; returning true makes download and extraction stop at the next chunk or
     * entry.
     */
    public interface CancellationToken {
        boolean isCancellationRequested();
    }

    /**
     * Creates the directory and any missing parents, and succeeds if it already exists. Null is
     * rejected with an IOException, so a target with no parent fails clearly; an existing plain
     * file at that path also makes it throw.
     */
    public File ensureDirectory(File directory) throws IOException {
        if (directory == null) {
            throw new IOException("Directory is missing.");
        }
        Files.createDirectories(directory.toPath());
        return directory;
    }

    /**
     * Copies a file or a whole tree, merging into existing directories and overwriting files with
     * the same name. A missing source does nothing, and a directory whose listing fails ends that
     * branch without an error.
     */
    public void copyRecursively(File source, File target) throws IOException {
        if (!source.exists()) {
            return;
        }
        if (source.isDirectory()) {
            ensureDirectory(target);
            File[] children = source.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                copyRecursively(child, new File(target, child.getName()));
            }
        } else {
            ensureDirectory(target.getParentFile());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes depth-first so each directory is empty before it is deleted itself. Missing targets
     * are ignored, and the callback gets one indeterminate update for each path it visits.
     */
    public void deleteRecursively(File target, ProgressCallback callback, CancellationToken cancellationToken) throws IOException {
        if (target == null || !target.exists()) {
            return;
        }
        if (callback != null) {
            callback.onProgress(new ProgressInfo("Cleaning up...", target.getAbsolutePath(), 0, true));
        }
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
        }
        Path path = target.toPath();
        if (Files.isDirectory(path)) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child, callback, cancellationToken);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    /**
     * Atomic rename only: if the file system cannot move atomically, for example across volumes,
     * this throws an IOException and the source stays in place.
     */
    public void move(File source, File target) throws IOException {
        ensureDirectory(target.getParentFile());
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Tries an atomic rename first; on any IOException it retries as a plain move that replaces an
     * existing target and may copy and then delete across file systems.
     */
    public void moveIfPossible(File source, File target) throws IOException {
        ensureDirectory(target.getParentFile());
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Streams the input into target in 8 KB chunks and closes both streams in every case. On an
     * IOException it deletes the partial file and rethrows the error, attaching any cleanup
     * failure as suppressed.
     */
    public void downloadToFile(InputStream inputStream, File target, long totalSize, ProgressCallback callback, CancellationToken cancellationToken) throws IOException {
        ensureDirectory(target.getParentFile());
        IOException failure = null;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                // Checked after each read, so cancellation takes effect within one buffer of data.
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    throw new UpdateCancelledException();
                }
                outputStream.write(buffer, 0, read);
                downloaded += read;
                callback.onProgress(progressForDownload(downloaded, totalSize));
            }
        } catch (IOException e) {
            failure = e;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (failure != null) {
                try {
                    Files.deleteIfExists(target.toPath());
                } catch (IOException cleanupException) {
                    failure.addSuppressed(cleanupException);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Unpacks every entry under targetDirectory and returns the top-level item named by the first
     * entry, or null for an empty archive. For example, a first entry of Pack/mods/a.jar gives
     * targetDirectory/Pack, and a first entry of readme.txt gives that file.
     */
    public File extractZip(File zipFile, File targetDirectory, ProgressCallback callback, CancellationToken cancellationToken) throws IOException {
        ensureDirectory(targetDirectory);
        File root = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    throw new UpdateCancelledException();
                }
                // Checked before anything is written, so an entry whose name climbs out with .. is
                // refused instead of being written outside the target.
                File entryTarget = resolveEntryTarget(targetDirectory, entry.getName());
                callback.onProgress(new ProgressInfo("Extracting new pack...", entry.isDirectory() ? entry.getName() : entryTarget.getName(), 0, true));
                if (entry.isDirectory()) {
                    ensureDirectory(entryTarget);
                } else {
                    ensureDirectory(entryTarget.getParentFile());
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(entryTarget);
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = zipInputStream.read(buffer)) >= 0) {
                            if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                                throw new UpdateCancelledException();
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    } finally {
                        closeQuietly(outputStream);
                    }
                }
                zipInputStream.closeEntry();
                if (root == null) {
                    root = resolveRoot(targetDirectory, entry.getName());
                }
            }
        } finally {
            closeQuietly(zipInputStream);
        }
        return root;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, so a name like ../x
     * fails the prefix test and raises an IOException.
     */
    private File resolveEntryTarget(File targetDirectory, String entryName) throws IOException {
        File entryTarget = new File(targetDirectory, entryName);
        Path base = targetDirectory.getCanonicalFile().toPath();
        Path resolved = entryTarget.getCanonicalFile().toPath();
        if (!resolved.startsWith(base)) {
            throw new IOException("Zip entry is outside the target directory: " + entryName);
        }
        return entryTarget;
    }

    private File resolveRoot(File targetDirectory, String entryName) {
        // Backslashes count as slashes, so archives built with either separator give the same
        // root.
        String normalized = entryName.replace('\\', '/');
        int slash = normalized.indexOf('/');
        String rootName = slash >= 0 ? normalized.substring(0, slash) : normalized;
        return new File(targetDirectory, rootName);
    }

    /**
     * The percentage is rounded and capped at 100: 524288 of 2097152 bytes gives 25 with the
     * detail 512.0 KB / 2.0 MB. A total of zero or less means unknown, which gives an
     * indeterminate bar showing only the running count.
     */
    private ProgressInfo progressForDownload(long downloaded, long totalSize) {
        if (totalSize > 0) {
            int percent = (int) Math.min(100, Math.round((downloaded * 100.0) / totalSize));
            return new ProgressInfo("Downloading new pack...", formatBytes(downloaded) + " / " + formatBytes(totalSize), percent, false);
        }
        return new ProgressInfo("Downloading new pack...", formatBytes(downloaded), 0, true);
    }

    /**
     * Divides by 1024 until the value is under 1024 or the largest unit is reached, printing one
     * decimal with an English decimal point. So 1023 gives 1023 B, 1536 gives 1.5 KB, and anything
     * beyond gigabytes stays in GB.
     */
    public String formatBytes(long value) {
        if (value < 1024) {
            return value + " B";
        }
        double size = value;
        String[] units = new String[] {"B", "KB", "MB", "GB"};
        int unitIndex = 0;
        while (size >= 1024 && unitIndex < units.length - 1) {
            size /= 1024;
            unitIndex++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", size, units[unitIndex]);
    }

    /**
     * Close failures are swallowed so they cannot hide an error that is already being thrown.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
