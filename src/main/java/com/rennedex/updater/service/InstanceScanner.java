/*
 * Finds pack instances in an instances folder and describes each one as an InstanceInfo. scan
 * looks only at immediate subfolders, keeps those that hold the pack version file, and sorts them.
 * createManualSelection describes a folder the user picked whether or not it has that file. Both
 * read the version the same way through buildInstanceInfo.
 */
package com.rennedex.updater.service;

import com.rennedex.updater.AppConstants;
import com.rennedex.updater.model.InstanceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class InstanceScanner {

    /**
     * Returns an immutable empty list when the folder is null, is not a directory, or cannot be
     * listed; otherwise it returns a modifiable list.
     */
    public List<InstanceInfo> scan(File instancesDirectory) {
        if (instancesDirectory == null || !instancesDirectory.isDirectory()) {
            return Collections.emptyList();
        }

        File[] children = instancesDirectory.listFiles();
        if (children == null) {
            return Collections.emptyList();
        }

        List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            InstanceInfo instanceInfo = buildInstanceInfo(child, false);
            if (instanceInfo.isVersionDetected()) {
                instances.add(instanceInfo);
            }
        }

        // Most recently modified first, then by name ignoring case, so for equal times alpha comes
        // before Beta.
        Collections.sort(instances, new Comparator<InstanceInfo>() {
            @Override
            public int compare(InstanceInfo left, InstanceInfo right) {
                if (left.isVersionDetected() != right.isVersionDetected()) {
                    return left.isVersionDetected() ? -1 : 1;
                }
                int modifiedCompare = Long.compare(right.getLastModified(), left.getLastModified());
                if (modifiedCompare != 0) {
                    return modifiedCompare;
                }
                return left.getDisplayName().compareToIgnoreCase(right.getDisplayName());
            }
        });
        return instances;
    }

    public InstanceInfo createManualSelection(File instanceDirectory) {
        return buildInstanceInfo(instanceDirectory, true);
    }

    /**
     * Sorting uses the folder's own modification time, not the time of the version file.
     */
    private InstanceInfo buildInstanceInfo(File instanceDirectory, boolean manuallySelected) {
        File packVersionFile = new File(instanceDirectory, AppConstants.PACK_VERSION_FILE);
        boolean detected = packVersionFile.isFile();
        // A version file that exists but cannot be read still counts as detected, leaving the
        // version null.
        String version = detected ? safeReadTrimmed(packVersionFile) : null;
        return new InstanceInfo(
                instanceDirectory,
                instanceDirectory.getName(),
                version,
                instanceDirectory.lastModified(),
                detected,
                manuallySelected,
                false
        );
    }

    private String safeReadTrimmed(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Decoded as UTF-8 and trimmed so a trailing newline does not become part of the
            // version.
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
            return null;
        }
    }
}
