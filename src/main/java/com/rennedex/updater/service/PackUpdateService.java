/*
 * Runs one pack install or update as a fixed sequence: prepare working folders, get the package
 * from the cache or the server, extract and check it, carry settings over from the current
 * instance if asked, then move the extracted folder into the instances directory and delete the
 * temporary folder. runUpdate drives the steps in order and records the current stage and each
 * path produced so far. It turns exceptions into an UpdateResult rather than letting them escape.
 * Once settings are copied, a failure leaves the temporary folder in place and names it in a
 * diagnostic text built from the recorded stage and paths.
 */
package com.rennedex.updater.service;

import com.rennedex.updater.AppConstants;
import com.rennedex.updater.model.ProgressInfo;
import com.rennedex.updater.model.UpdateContext;
import com.rennedex.updater.model.UpdateErrorInfo;
import com.rennedex.updater.model.UpdateResult;
import com.rennedex.updater.model.UpdateStage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * High-level orchestration for downloading, extracting, preserving settings, and finalizing pack updates.
 */
public final class PackUpdateService
{
    /**
     * Opens the package download stream; used only when no reusable cached ZIP exists.
     */
    private final UpdateServerClient updateServerClient;
    /**
     * Does all file system work (directories, download, extraction, copy, move, delete) and
     * reports progress through the callback it is handed.
     */
    private final FileOperations fileOperations;

    public PackUpdateService(UpdateServerClient updateServerClient, FileOperations fileOperations)
    {
        this.updateServerClient = updateServerClient;
        this.fileOperations = fileOperations;
    }

    /**
     * Never returns null: success, cancelled before the swap, or failure with a diagnostic report.
     * The cancellation flag is polled during download and extraction only. The locals below start
     * as null and are filled in step by step, so the error report shows exactly how far the run
     * got.
     */
    public UpdateResult runUpdate(UpdateContext context, FileOperations.ProgressCallback progressCallback, AtomicBoolean cancellationRequested) throws IOException
    {
        File tempWorkingDirectory = null;
        // Separates recoverable failures, where the temporary folder is deleted, from failures
        // after the swap began, where it is kept for inspection.
        boolean pointOfNoReturnReached = false;
        UpdateStage stage = UpdateStage.INITIALIZING;
        File packageFile = null;
        File extractedRootDirectory = null;
        File operationSourceDirectory = null;
        File operationTargetDirectory = null;
        boolean usedCachedZip = false;

        try
        {
            fileOperations.ensureDirectory(context.getUpdaterDirectory());
            File cacheDirectory = fileOperations.ensureDirectory(context.getCacheDirectory());
            fileOperations.ensureDirectory(context.getTempRootDirectory());
            // A fresh uniquely named folder per run, so extraction never mixes with leftovers from
            // an earlier attempt.
            tempWorkingDirectory = createTempDirectory(context.getTempRootDirectory());

            stage = UpdateStage.RESOLVING_PACKAGE;
            PackageResolution packageResolution = resolvePackageFile(context, cacheDirectory, tempWorkingDirectory, progressCallback, cancellationRequested);
            packageFile = packageResolution.getPackageFile();
            usedCachedZip = packageResolution.isUsedCachedZip();

            stage = UpdateStage.EXTRACTING_PACKAGE;
            extractedRootDirectory = extractAndValidate(context, packageFile, tempWorkingDirectory, progressCallback, cancellationRequested);

            stage = UpdateStage.COPYING_SETTINGS;
            maybeCopyPreservedFiles(context, extractedRootDirectory, progressCallback);
            // Set before finalizing starts, because from here on the old instance may already be
            // moved or deleted; deleting the extracted pack then could lose the only complete
            // copy.
            pointOfNoReturnReached = true;

            if (context.getSelectedInstance().isNewInstallOption())
            {
                stage = UpdateStage.FINALIZING_INSTALL;
            }
            else
            {
                stage = UpdateStage.FINALIZING_UPDATE;
            }

            // Source and target are assigned only after this returns, so a failure inside
            // finalizing reports both as (none).
            OperationInfo finalOperationInfo = finalizeInstall(context, extractedRootDirectory, progressCallback);
            operationSourceDirectory = finalOperationInfo.getSource();
            operationTargetDirectory = finalOperationInfo.getTarget();

            stage = UpdateStage.CLEANING_UP;
            try
            {
                cleanupTemporaryArtifacts(tempWorkingDirectory, progressCallback);
            }
            catch (IOException cleanupException)
            {
                // The new pack is already in place, so a leftover temporary folder does not fail it.
            }

            // The message follows the same new-install flag that chose the finalizing branch.
            return UpdateResult.success(context.getSelectedInstance().isNewInstallOption() ? "Installation completed successfully." : "Update completed successfully.");
        }
        catch (UpdateCancelledException exception)
        {
            // Cancellation before the swap just cleans up. If that cleanup fails, the cancellation
            // exception is rethrown with the cleanup error suppressed. Being thrown from inside a
            // catch block, it is not caught by the handler below and leaves runUpdate.
            if (!pointOfNoReturnReached)
            {
                cleanupTemporaryArtifactsQuietly(tempWorkingDirectory, progressCallback, exception);
                return UpdateResult.cancelled("Update cancelled.");
            }

            UpdateErrorInfo errorInfo = buildErrorInfo(context, stage, exception, tempWorkingDirectory, packageFile, extractedRootDirectory, operationSourceDirectory, operationTargetDirectory, usedCachedZip);
            return UpdateResult.failure(errorInfo);
        }
        catch (Exception exception)
        {
            // Catches runtime exceptions as well as IOException. Cleanup happens only before the
            // swap, and a cleanup error is attached to the original rather than replacing it.
            if (!pointOfNoReturnReached && tempWorkingDirectory != null)
            {
                try
                {
                    cleanupTemporaryArtifacts(tempWorkingDirectory, progressCallback);
                    // Cleared so the report and the UpdateErrorInfo do not point at a folder that
                    // was just deleted.
                    tempWorkingDirectory = null;
                }
                catch (IOException cleanupException)
                {
                    exception.addSuppressed(cleanupException);
                }
            }

            UpdateErrorInfo errorInfo = buildErrorInfo(context, stage, exception, tempWorkingDirectory, packageFile, extractedRootDirectory, operationSourceDirectory, operationTargetDirectory, usedCachedZip);
            return UpdateResult.failure(errorInfo);
        }
    }

    private File createTempDirectory(File tempRootDirectory) throws IOException
    {
        // Files.createTempDirectory appends a generated unique suffix to the prefix under the temp
        // root.
        return Files.createTempDirectory(tempRootDirectory.toPath(), AppConstants.TEMP_DIRECTORY_PREFIX).toFile();
    }

    /**
     * Prefers a cached ZIP whose length matches the advertised size. Otherwise it downloads into
     * the cache when the user keeps ZIPs, so a later run can reuse it, or into the run's temporary
     * folder, which is deleted with it.
     */
    private PackageResolution resolvePackageFile(UpdateContext context, File cacheDirectory, File tempWorkingDirectory, FileOperations.ProgressCallback progressCallback, AtomicBoolean cancellationRequested) throws IOException
    {
        File cachedZipFile = resolveFileInside(cacheDirectory, context.getServerInfo().getPackageFileName());

        // Reuse is judged by byte length only; the file contents are not checked.
        if (canReuseCachedZip(cachedZipFile, context.getServerInfo().getPackageSize()))
        {
            progressCallback.onProgress(new ProgressInfo("Using cached pack...", cachedZipFile.getName(), 5, false));
            return new PackageResolution(cachedZipFile, true);
        }

        File targetDownloadFile = context.isKeepDownloadedZip() ? resolveFileInside(cacheDirectory, context.getServerInfo().getPackageFileName()) : resolveFileInside(tempWorkingDirectory, context.getServerInfo().getPackageFileName());

        progressCallback.onProgress(new ProgressInfo("Downloading new pack...", context.getServerInfo().getPackageFileName(), 0, true));
        InputStream inputStream = updateServerClient.openPackageStream(context.getServerInfo().getPackageFileName());
        fileOperations.downloadToFile(inputStream, targetDownloadFile, context.getServerInfo().getPackageSize(), progressCallback, new AtomicCancellationToken(cancellationRequested));
        return new PackageResolution(targetDownloadFile, false);
    }

    /**
     * Guards against a server-supplied name escaping the directory. With base /cache, "pack.zip"
     * resolves to /cache/pack.zip and passes. "../pack.zip" resolves to /pack.zip, which does not
     * start with /cache, and "." resolves to /cache itself; both throw IOException. The check uses
     * canonical paths, so symlinks and ".." are resolved before comparing, but the uncanonicalized
     * file is returned.
     */
    private File resolveFileInside(File baseDirectory, String fileName) throws IOException
    {
        File candidateFile = new File(baseDirectory, fileName);
        File canonicalBase = baseDirectory.getCanonicalFile();
        File canonicalCandidate = candidateFile.getCanonicalFile();
        if (canonicalCandidate.equals(canonicalBase) || !canonicalCandidate.toPath().startsWith(canonicalBase.toPath()))
        {
            throw new IOException("Package file name resolves outside of its directory: " + fileName);
        }

        return candidateFile;
    }

    private boolean canReuseCachedZip(File cachedZipFile, long expectedSize)
    {
        // An expected size of zero or less never allows reuse, so an unknown size always forces a
        // fresh download.
        return cachedZipFile.isFile() && expectedSize > 0L && cachedZipFile.length() == expectedSize;
    }

    /**
     * Extracts into the working folder and requires the returned root to be an existing directory
     * holding the pack version file. Without that file the archive is rejected before any instance
     * is touched.
     */
    private File extractAndValidate(UpdateContext context, File packageFile, File tempWorkingDirectory, FileOperations.ProgressCallback progressCallback, AtomicBoolean cancellationRequested) throws IOException
    {
        File extractedRootDirectory = fileOperations.extractZip(packageFile, tempWorkingDirectory, progressCallback, new AtomicCancellationToken(cancellationRequested));
        if (extractedRootDirectory == null || !extractedRootDirectory.isDirectory())
        {
            throw new IOException("Downloaded ZIP did not contain a valid root directory.");
        }

        File expectedVersionFile = new File(extractedRootDirectory, AppConstants.PACK_VERSION_FILE);
        if (!expectedVersionFile.isFile())
        {
            throw new IOException("Downloaded ZIP did not contain packversion.txt in the extracted pack.");
        }

        return extractedRootDirectory;
    }

    /**
     * Runs only for updates with settings retention on. It copies the xaero folder and options.txt
     * from the live instance into the extracted pack, because the live instance is deleted or
     * archived during finalizing. Each branch reports 85 percent so the progress bar moves the
     * same way in every case.
     */
    private void maybeCopyPreservedFiles(UpdateContext context, File extractedRootDirectory, FileOperations.ProgressCallback progressCallback) throws IOException
    {
        if (context.getSelectedInstance().isNewInstallOption())
        {
            progressCallback.onProgress(new ProgressInfo("Preparing new installation...", "Using the new pack defaults", 85, false));
            return;
        }

        if (!context.isRetainExistingSettings())
        {
            progressCallback.onProgress(new ProgressInfo("Skipping retained settings...", "Keeping the new pack defaults", 85, false));
            return;
        }

        progressCallback.onProgress(new ProgressInfo("Copying preserved files...", "Transferring xaero and options.txt", 85, false));
        File currentPackDirectory = context.getSelectedInstance().getDirectory();

        File xaeroSourceDirectory = new File(currentPackDirectory, "xaero");
        File xaeroTargetDirectory = new File(extractedRootDirectory, "xaero");
        fileOperations.copyRecursively(xaeroSourceDirectory, xaeroTargetDirectory);

        File optionsSourceFile = new File(currentPackDirectory, "options.txt");
        File optionsTargetFile = new File(extractedRootDirectory, "options.txt");
        fileOperations.copyRecursively(optionsSourceFile, optionsTargetFile);
    }

    /**
     * For an update, the new folder takes the old instance's exact name in the same parent. So the
     * old folder must be archived under another name or deleted first, and only then can the
     * extracted root be moved into place.
     */
    private OperationInfo finalizeInstall(UpdateContext context, File extractedRootDirectory, FileOperations.ProgressCallback progressCallback) throws IOException
    {
        if (context.getSelectedInstance().isNewInstallOption())
        {
            return performNewInstall(context, extractedRootDirectory, progressCallback);
        }

        File currentInstanceDirectory = context.getSelectedInstance().getDirectory();
        File instancesDirectory = currentInstanceDirectory.getParentFile();
        String baseInstanceName = currentInstanceDirectory.getName();

        progressCallback.onProgress(new ProgressInfo("Finalizing update...", "Preparing final folder swap", 92, false));

        if (context.isKeepPreviousVersion())
        {
            String currentVersion = context.getSelectedInstance().getVersion();
            // A missing or blank version becomes "Unknown", so the archive name is never left with
            // an empty version part.
            if (currentVersion == null || currentVersion.trim().isEmpty())
            {
                currentVersion = "Unknown";
            }

            File archivedDirectory = findUniqueArchivedDirectory(instancesDirectory, baseInstanceName, currentVersion);
            fileOperations.moveIfPossible(currentInstanceDirectory, archivedDirectory);
        }
        else
        {
            // No cancellation token is passed, so deleting the old instance runs to completion
            // once started.
            fileOperations.deleteRecursively(currentInstanceDirectory, progressCallback, null);
        }

        File finalInstanceDirectory = new File(instancesDirectory, baseInstanceName);
        fileOperations.moveIfPossible(extractedRootDirectory, finalInstanceDirectory);
        progressCallback.onProgress(new ProgressInfo("Update complete.", finalInstanceDirectory.getAbsolutePath(), 100, false));
        // The source is the extracted root's old path, which no longer exists after a successful
        // move; the report's exists flags show where a failed move left things.
        return new OperationInfo(extractedRootDirectory, finalInstanceDirectory);
    }

    private OperationInfo performNewInstall(UpdateContext context, File extractedRootDirectory, FileOperations.ProgressCallback progressCallback) throws IOException
    {
        progressCallback.onProgress(new ProgressInfo("Finalizing install...", "Preparing new pack directory", 92, false));
        // New installs never replace anything; they take the extracted folder's own name, adding a
        // counter on collision.
        File finalInstallDirectory = findUniqueInstallDirectory(context.getInstancesDirectory(), extractedRootDirectory.getName());
        fileOperations.moveIfPossible(extractedRootDirectory, finalInstallDirectory);
        progressCallback.onProgress(new ProgressInfo("Install complete.", finalInstallDirectory.getAbsolutePath(), 100, false));
        return new OperationInfo(extractedRootDirectory, finalInstallDirectory);
    }

    /**
     * Tries "Name - 1.2", then "Name - 1.2 (2)", "Name - 1.2 (3)" and so on. The displayed counter
     * is candidateNumber + 1, so "(1)" is skipped. The loop ends only when a name is free.
     */
    private File findUniqueArchivedDirectory(File instancesDirectory, String baseInstanceName, String currentVersion)
    {
        int candidateNumber = 0;
        while (true)
        {
            String candidateName = baseInstanceName + " - " + currentVersion + (candidateNumber == 0 ? "" : " (" + (candidateNumber + 1) + ")");
            File candidateDirectory = new File(instancesDirectory, candidateName);
            if (!candidateDirectory.exists())
            {
                return candidateDirectory;
            }

            candidateNumber++;
        }
    }

    /**
     * Tries "Pack", then "Pack (1)", "Pack (2)" and so on, returning the first path that does not
     * exist yet.
     */
    private File findUniqueInstallDirectory(File instancesDirectory, String baseInstanceName)
    {
        int candidateNumber = 0;
        while (true)
        {
            String candidateName = candidateNumber == 0 ? baseInstanceName : baseInstanceName + " (" + candidateNumber + ")";
            File candidateDirectory = new File(instancesDirectory, candidateName);
            if (!candidateDirectory.exists())
            {
                return candidateDirectory;
            }

            candidateNumber++;
        }
    }

    /**
     * A null or already missing folder is a no-op, so calling this twice is harmless.
     */
    private void cleanupTemporaryArtifacts(File tempWorkingDirectory, FileOperations.ProgressCallback progressCallback) throws IOException
    {
        if (tempWorkingDirectory != null && tempWorkingDirectory.exists())
        {
            fileOperations.deleteRecursively(tempWorkingDirectory, progressCallback, null);
        }
    }

    /**
     * Despite its name, a cleanup failure is not swallowed: it is attached to the original
     * exception, which is then thrown.
     */
    private void cleanupTemporaryArtifactsQuietly(File tempWorkingDirectory, FileOperations.ProgressCallback progressCallback, IOException originalException) throws IOException
    {
        try
        {
            cleanupTemporaryArtifacts(tempWorkingDirectory, progressCallback);
        }
        catch (IOException cleanupException)
        {
            originalException.addSuppressed(cleanupException);
            throw originalException;
        }
    }

    /**
     * Builds a plain-text report of the stage, environment, user options, remote package data and
     * every recorded path with its existence. The temporary folder is handed on only if it still
     * exists, so a caller can offer to open it.
     */
    private UpdateErrorInfo buildErrorInfo(UpdateContext context, UpdateStage stage, Throwable throwable, File tempWorkingDirectory, File packageFile, File extractedRootDirectory, File operationSourceDirectory, File operationTargetDirectory, boolean usedCachedZip)
    {
        String summary = buildSummary(stage, throwable);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        printWriter.println(AppConstants.APP_NAME + " Failure Details");
        printWriter.println("============================");
        printWriter.println("Summary: " + summary);
        printWriter.println("Stage: " + stage);
        printWriter.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        printWriter.println("Java: " + System.getProperty("java.version"));
        printWriter.println("App: " + AppConstants.APP_NAME);
        printWriter.println("Selected Instance: " + safePath(context.getSelectedInstance().getDirectory()));
        printWriter.println("Selected Display Name: " + context.getSelectedInstance().getDisplayName());
        printWriter.println("Selected Version: " + safeText(context.getSelectedInstance().getVersion()));
        printWriter.println("New Install: " + context.getSelectedInstance().isNewInstallOption());
        printWriter.println("Instances Directory: " + safePath(context.getInstancesDirectory()));
        printWriter.println("Updater Directory: " + safePath(context.getUpdaterDirectory()));
        printWriter.println("Cache Directory: " + safePath(context.getCacheDirectory()));
        printWriter.println("Temp Root Directory: " + safePath(context.getTempRootDirectory()));
        printWriter.println("Temp Working Directory: " + safePath(tempWorkingDirectory));
        printWriter.println("Package File: " + safePath(packageFile));
        printWriter.println("Extracted Root: " + safePath(extractedRootDirectory));
        printWriter.println("Used Cached ZIP: " + usedCachedZip);
        printWriter.println("Keep Previous Version: " + context.isKeepPreviousVersion());
        printWriter.println("Keep Downloaded ZIP: " + context.isKeepDownloadedZip());
        printWriter.println("Retain Existing Settings: " + context.isRetainExistingSettings());
        printWriter.println("Remote Version: " + safeText(context.getServerInfo().getVersion()));
        printWriter.println("Remote Package: " + safeText(context.getServerInfo().getPackageFileName()));
        printWriter.println("Remote Package Size: " + context.getServerInfo().getPackageSize());
        printWriter.println("Operation Source: " + safePath(operationSourceDirectory));
        printWriter.println("Operation Source Exists: " + exists(operationSourceDirectory));
        printWriter.println("Operation Target: " + safePath(operationTargetDirectory));
        printWriter.println("Operation Target Exists: " + exists(operationTargetDirectory));
        printWriter.println();
        printWriter.println("Exception Type: " + throwable.getClass().getName());
        printWriter.println("Exception Message: " + safeText(throwable.getMessage()));
        printWriter.println();
        printWriter.println("Stack Trace:");
        throwable.printStackTrace(printWriter);
        printWriter.flush();

        return new UpdateErrorInfo(summary, stringWriter.toString(), (tempWorkingDirectory != null && tempWorkingDirectory.exists()) ? tempWorkingDirectory : null);
    }

    /**
     * The summary depends mainly on the stage at failure. The cancellation text appears only when
     * the stage is none of those checked first, for example during cleanup or initialization.
     */
    private String buildSummary(UpdateStage stage, Throwable throwable)
    {
        if (stage == UpdateStage.FINALIZING_UPDATE || stage == UpdateStage.FINALIZING_INSTALL)
        {
            return "The updater could not move the new pack into its final location.";
        }

        if (stage == UpdateStage.EXTRACTING_PACKAGE)
        {
            return "The updater could not extract the downloaded pack ZIP.";
        }

        if (stage == UpdateStage.DOWNLOADING_PACKAGE || stage == UpdateStage.RESOLVING_PACKAGE)
        {
            return "The updater could not obtain the pack archive.";
        }

        if (stage == UpdateStage.COPYING_SETTINGS)
        {
            return "The updater could not copy retained settings into the new pack.";
        }

        if (throwable instanceof UpdateCancelledException)
        {
            return "The update was cancelled after finalization had already started.";
        }

        return "The updater encountered an unexpected error.";
    }

    private String safePath(File file)
    {
        // Prints "(none)" for paths not reached yet, so the report layout stays fixed.
        return file != null ? file.getAbsolutePath() : "(none)";
    }

    private boolean exists(File file)
    {
        return file != null && file.exists();
    }

    private String safeText(String value)
    {
        return value != null ? value : "(none)";
    }

    /**
     * Carries the chosen package file together with whether it came from the cache, both recorded
     * in the error report.
     */
    private static final class PackageResolution
    {
        private final File packageFile;
        private final boolean usedCachedZip;

        private PackageResolution(File packageFile, boolean usedCachedZip)
        {
            this.packageFile = packageFile;
            this.usedCachedZip = usedCachedZip;
        }

        private File getPackageFile()
        {
            return packageFile;
        }

        private boolean isUsedCachedZip()
        {
            return usedCachedZip;
        }
    }

    /**
     * Holds the move source and destination of the finalizing step for the error report.
     */
    private static final class OperationInfo
    {
        private final File source;
        private final File target;

        private OperationInfo(File source, File target)
        {
            this.source = source;
            this.target = target;
        }

        private File getSource()
        {
            return source;
        }

        private File getTarget()
        {
            return target;
        }
    }

    /**
     * Adapts the caller's AtomicBoolean to the token type FileOperations polls. The flag is read
     * on every check, so setting it from another thread takes effect mid-download. A null flag
     * means never cancelled.
     */
    private static final class AtomicCancellationToken implements FileOperations.CancellationToken
    {
        private final AtomicBoolean cancellationRequested;

        private AtomicCancellationToken(AtomicBoolean cancellationRequested)
        {
            this.cancellationRequested = cancellationRequested;
        }

        @Override
        public boolean isCancellationRequested()
        {
            return cancellationRequested != null && cancellationRequested.get();
        }
    }
}
