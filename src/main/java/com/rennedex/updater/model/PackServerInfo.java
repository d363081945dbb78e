/*
 * Immutable server-side description of the latest pack: its version string, the name of the
 * package file to download, and that file's size in bytes.
 */
package com.rennedex.updater.model;

public final class PackServerInfo {

    private final String version;
    private final String packageFileName;
    private final long packageSize;

    public PackServerInfo(String version, String packageFileName, long packageSize) {
        this.version = version;
        this.packageFileName = packageFileName;
        this.packageSize = packageSize;
    }

    public String getVersion() {
        return version;
    }

    public String getPackageFileName() {
        return packageFileName;
    }

    public long getPackageSize() {
        return packageSize;
    }
}
