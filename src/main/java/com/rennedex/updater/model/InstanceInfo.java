/*
 * Immutable description of one instance folder offered for update: its directory, the name shown
 * for it, the pack version read from it, its modification time, and flags that say how it was
 * found. A special entry with no directory stands for a fresh install instead of an update.
 */
package com.rennedex.updater.model;

import java.io.File;

public final class InstanceInfo {

    private final File directory;
    private final String displayName;
    private final String version;
    private final long lastModified;
    /**
     * True when the folder holds the pack version file, though the version itself stays null if
     * reading that file failed.
     */
    private final boolean versionDetected;
    private final boolean manuallySelected;
    private final boolean newInstallOption;

    public InstanceInfo(File directory, String displayName, String version, long lastModified,
                        boolean versionDetected, boolean manuallySelected, boolean newInstallOption) {
        this.directory = directory;
        this.displayName = displayName;
        this.version = version;
        this.lastModified = lastModified;
        this.versionDetected = versionDetected;
        this.manuallySelected = manuallySelected;
        this.newInstallOption = newInstallOption;
    }

    /**
     * The new-install entry has a null directory and version and a zero timestamp, so callers must
     * check isNewInstallOption before using any of them.
     */
    public static InstanceInfo newInstallOption() {
        return new InstanceInfo(null, "New Install", null, 0L, false, false, true);
    }

    public File getDirectory() {
        return directory;
    }

    public String getVersion() {
        return version;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isVersionDetected() {
        return versionDetected;
    }

    public boolean isManuallySelected() {
        return manuallySelected;
    }

    public boolean isNewInstallOption() {
        return newInstallOption;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the display name, so any list view that renders the object through toString shows
     * the folder name.
     */
    @Override
    public String toString() {
        return getDisplayName();
    }
}
