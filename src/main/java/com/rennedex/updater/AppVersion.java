/*
 * Reads the running build's version from its package manifest, falls back to a fixed development
 * label, and builds the window title from that version.
 */
package com.rennedex.updater;

public final class AppVersion {

    private static final String DEVELOPMENT_VERSION = "dev";

    private AppVersion() {
    }

    public static String getVersion() {
        Package pkg = CrunchyUpdater.class.getPackage();
        if (pkg != null) {
            String implementationVersion = pkg.getImplementationVersion();
            // A blank manifest value counts as absent, so the title never ends in a bare space.
            if (implementationVersion != null && !implementationVersion.trim().isEmpty()) {
                return implementationVersion.trim();
            }
        }
        return DEVELOPMENT_VERSION;
    }

    public static String getWindowTitle() {
        return AppConstants.APP_NAME + " " + getVersion();
    }
}
