/*
 * Immutable report of a failed update: a short summary for the user, longer debug text, and a
 * temporary directory the user can be pointed to for inspection, which may be null.
 */
package com.rennedex.updater.model;

import java.io.File;

public final class UpdateErrorInfo {

    private final String summary;
    private final String debugDetails;
    private final File tempDirectoryForInspection;

    public UpdateErrorInfo(String summary, String debugDetails, File tempDirectoryForInspection) {
        this.summary = summary;
        this.debugDetails = debugDetails;
        this.tempDirectoryForInspection = tempDirectoryForInspection;
    }

    public String getSummary() {
        return summary;
    }

    public String getDebugDetails() {
        return debugDetails;
    }

    public File getTempDirectoryForInspection() {
        return tempDirectoryForInspection;
    }
}
