/*
 * Checks isRemoteNewer with the installed version first and the server version second: segments
 * compare as numbers, missing segments count as zero, pre-releases rank alpha, then beta, then rc
 * by number, then the release, an unknown installed version always allows an update, and a blank
 * remote version never does.
 */
package com.rennedex.updater.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorUtilTest {

    private final VersionComparatorUtil comparator = new VersionComparatorUtil();

    @Test
    public void numbersCompareNumericallyAndMissingSegmentsCountAsZero() {
        // 10 beats 9 as a number, although the text "9" sorts after "10".
        assertTrue(comparator.isRemoteNewer("1.9.0", "1.10.0"));
        assertFalse(comparator.isRemoteNewer("1.10.0", "1.9.0"));
        assertFalse(comparator.isRemoteNewer("1.2", "1.2.0"));
        assertTrue(comparator.isRemoteNewer("1.2", "1.2.1"));
    }

    @Test
    public void prereleasesRankAlphaBetaRcThenRelease() {
        assertTrue(comparator.isRemoteNewer("2.0.0-alpha", "2.0.0-beta"));
        assertTrue(comparator.isRemoteNewer("2.0.0-beta", "2.0.0-rc1"));
        // rc numbers compare as numbers too, so rc10 is newer than rc2.
        assertTrue(comparator.isRemoteNewer("2.0.0-rc2", "2.0.0-rc10"));
        assertFalse(comparator.isRemoteNewer("2.0.0-rc10", "2.0.0-rc2"));
        assertTrue(comparator.isRemoteNewer("2.0.0-rc1", "2.0.0"));
        assertFalse(comparator.isRemoteNewer("2.0.0", "2.0.0-rc1"));
    }

    @Test
    public void unknownCurrentVersionAllowsUpdateButBlankRemoteDoesNot() {
        assertTrue(comparator.isRemoteNewer(null, "1.0.0"));
        assertFalse(comparator.isRemoteNewer("1.0.0", " "));
    }
}
