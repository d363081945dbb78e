/*
 * Phases of an update run, listed from setup through download and extraction to cleanup.
 */
package com.rennedex.updater.model;

public enum UpdateStage {
    INITIALIZING,
    RESOLVING_PACKAGE,
    DOWNLOADING_PACKAGE,
    EXTRACTING_PACKAGE,
    COPYING_SETTINGS,
    FINALIZING_UPDATE,
    FINALIZING_INSTALL,
    CLEANING_UP
}
