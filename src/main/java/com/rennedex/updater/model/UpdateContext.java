/*
 * Immutable bundle of every setting one update run needs: where instances live, the updater's
 * working, cache and temporary directories, which instance is targeted, what the server offers,
 * and three user choices about what to keep. Building it once and passing it along keeps those
 * choices fixed for the whole run.
 */
package com.rennedex.updater.model;

import java.io.File;

public final class UpdateContext {

    private final File instancesDirectory;
    private final File updaterDirectory;
    private final File cacheDirectory;
    private final File tempRootDirectory;
    /**
     * May be the new-install entry, whose directory is null, so consumers have to check which kind
     * they received.
     */
    private final InstanceInfo selectedInstance;
    private final PackServerInfo serverInfo;
    private final boolean keepPreviousVersion;
    private final boolean keepDownloadedZip;
    private final boolean retainExistingSettings;

    /**
     * Stores the values exactly as given without checking them, so a null directory or a null
     * server info is kept and only causes trouble where it is used.
     */
    public UpdateContext(File instancesDirectory,
                         File updaterDirectory,
                         File cacheDirectory,
                         File tempRootDirectory,
                         InstanceInfo selectedInstance,
                         PackServerInfo serverInfo,
                         boolean keepPreviousVersion,
                         boolean keepDownloadedZip,
                         boolean retainExistingSettings) {
        this.instancesDirectory = instancesDirectory;
        this.updaterDirectory = updaterDirectory;
        this.cacheDirectory = cacheDirectory;
        this.tempRootDirectory = tempRootDirectory;
        this.selectedInstance = selectedInstance;
        this.serverInfo = serverInfo;
        this.keepPreviousVersion = keepPreviousVersion;
        this.keepDownloadedZip = keepDownloadedZip;
        this.retainExistingSettings = retainExistingSettings;
    }

    public File getInstancesDirectory() {
        return instancesDirectory;
    }

    public File getUpdaterDirectory() {
        return updaterDirectory;
    }

    public File getCacheDirectory() {
        return cacheDirectory;
    }

    public File getTempRootDirectory() {
        return tempRootDirectory;
    }

    public InstanceInfo getSelectedInstance() {
        return selectedInstance;
    }

    public PackServerInfo getServerInfo() {
        return serverInfo;
    }

    public boolean isKeepPreviousVersion() {
        return keepPreviousVersion;
    }

    public boolean isKeepDownloadedZip() {
        return keepDownloadedZip;
    }

    public boolean isRetainExistingSettings() {
        return retainExistingSettings;
    }
}
