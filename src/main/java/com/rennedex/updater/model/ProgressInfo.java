/*
 * Immutable progress snapshot shown to the user: a main status line, a detail line such as a file
 * name or byte counts, a percentage, and whether the bar is indeterminate.
 */
package com.rennedex.updater.model;

public final class ProgressInfo {

    private final String mainStatus;
    private final String detailStatus;
    /**
     * Meaningful only when indeterminate is false, and FileOperations keeps it within 0 to 100.
     */
    private final int progressPercent;
    private final boolean indeterminate;

    public ProgressInfo(String mainStatus, String detailStatus, int progressPercent, boolean indeterminate) {
        this.mainStatus = mainStatus;
        this.detailStatus = detailStatus;
        this.progressPercent = progressPercent;
        this.indeterminate = indeterminate;
    }

    public String getMainStatus() {
        return mainStatus;
    }

    public String getDetailStatus() {
        return detailStatus;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }
}
