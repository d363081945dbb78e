/*
 * Fixed names for the updater, all in one place: the application name, the base address for
 * updates, the marker files read from or written to instances, and the layout of the updater's own
 * working directory.
 */
package com.rennedex.updater;

public final class AppConstants {

    public static final String APP_NAME = "CrunchyUpdater";
    public static final String UPDATE_BASE_URL = "https://updates.example/modpackbuilds/";

    public static final String CURRENT_VERSION_FILE = "CurrentVersion.txt";
    public static final String CURRENT_PACKAGE_FILE = "CurrentPackageFile.txt";
    public static final String PACK_VERSION_FILE = "packversion.txt";

    /**
     * The updater's working directory is named after the application.
     */
    public static final String UPDATER_DIRECTORY_NAME = APP_NAME;
    public static final String CACHE_DIRECTORY_NAME = "Cache";
    public static final String TEMP_DIRECTORY_NAME = "Temp";
    public static final String TEMP_DIRECTORY_PREFIX = "Update-";

    private AppConstants() {
    }
}
