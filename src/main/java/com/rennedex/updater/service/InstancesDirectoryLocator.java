/*
 * Suggests where the launcher's instances folder probably is by checking well-known paths under
 * the user's home in an order that depends on the operating system; the first one that exists as a
 * directory wins.
 */
package com.rennedex.updater.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class InstancesDirectoryLocator {

    public File findDefaultInstancesDirectory() {
        for (File candidate : getCandidateDirectories()) {
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        // Null when none of the candidates exists as a directory.
        return null;
    }

    public boolean isValidInstancesDirectory(File directory) {
        return directory != null && directory.isDirectory();
    }

    public List<File> getCandidateDirectories() {
        List<File> candidates = new ArrayList<File>();
        String userHome = System.getProperty("user.home");
        String os = System.getProperty("os.name", "").toLowerCase();

        // Windows tries the home folder, then Documents, then the roaming application data folder
        // from APPDATA when it is set; other systems try Documents first.
        if (os.contains("win")) {
            addIfAbsent(candidates, new File(userHome, "curseforge/minecraft/Instances"));
            addIfAbsent(candidates, new File(userHome, "Documents/curseforge/minecraft/Instances"));
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.trim().isEmpty()) {
                addIfAbsent(candidates, new File(appData, "curseforge/minecraft/Instances"));
            }
        } else {
            addIfAbsent(candidates, new File(userHome, "Documents/curseforge/minecraft/Instances"));
            addIfAbsent(candidates, new File(userHome, "curseforge/minecraft/Instances"));
        }
        return candidates;
    }

    /**
     * Relies on File.equals, which compares path strings, so a duplicate is dropped only when it
     * is spelled identically.
     */
    private void addIfAbsent(List<File> candidates, File candidate) {
        if (!candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }
}
