/*
 * Orders version strings by splitting each at the first hyphen into dot-separated numbers and an
 * optional lowercase qualifier. Numbers are compared first, treating missing segments as zero. A
 * release without a qualifier ranks above any qualified one, and qualifiers are ordered alpha,
 * beta, rc, then anything else. isRemoteNewer builds on compare and treats blank strings
 * specially.
 */
package com.rennedex.updater.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Compares versions in a way that supports normal semantic numbers plus prerelease qualifiers.
 */
public final class VersionComparatorUtil
{
    /**
     * Null sorts below any non-null version. "1.2" equals "1.2.0" because absent segments count as
     * 0. "1.0" is newer than "1.0-beta" because the qualified version sorts lower.
     */
    public int compare(String versionA, String versionB)
    {
        if (versionA == null && versionB == null)
        {
            return 0;
        }

        if (versionA == null)
        {
            return -1;
        }

        if (versionB == null)
        {
            return 1;
        }

        VersionParts versionPartsA = parse(versionA);
        VersionParts versionPartsB = parse(versionB);

        int maxSegmentCount = Math.max(versionPartsA.numbers.size(), versionPartsB.numbers.size());
        for (int index = 0; index < maxSegmentCount; index++)
        {
            int numberA = index < versionPartsA.numbers.size() ? versionPartsA.numbers.get(index) : 0;
            int numberB = index < versionPartsB.numbers.size() ? versionPartsB.numbers.get(index) : 0;

            if (numberA != numberB)
            {
                return Integer.compare(numberA, numberB);
            }
        }

        if (versionPartsA.qualifier == null && versionPartsB.qualifier == null)
        {
            return 0;
        }

        if (versionPartsA.qualifier == null)
        {
            return 1;
        }

        if (versionPartsB.qualifier == null)
        {
            return -1;
        }

        int qualifierComparison = Integer.compare(rankQualifier(versionPartsA.qualifier), rankQualifier(versionPartsB.qualifier));
        if (qualifierComparison != 0)
        {
            return qualifierComparison;
        }

        // Counters within the same rank compare numerically, so rc10 is newer than rc2.
        String[] counterTokensA = versionPartsA.qualifier.split("\\.");
        String[] counterTokensB = versionPartsB.qualifier.split("\\.");
        // "rc.2" splits into ["rc", "2"] while "rc2" stays one token; non-digits are stripped, so
        // "rc10" yields 10 and beats "rc2" at 2.
        for (int index = 0; index < Math.min(counterTokensA.length, counterTokensB.length); index++)
        {
            int counterComparison = Integer.compare(parseNumber(counterTokensA[index]), parseNumber(counterTokensB[index]));
            if (counterComparison != 0)
            {
                return counterComparison;
            }
        }

        // Fallback when all shared tokens tie: "beta" against "beta.1" compares 0 with 0 on the
        // first token, then the longer string "beta.1" sorts higher.
        return versionPartsA.qualifier.compareTo(versionPartsB.qualifier);
    }

    /**
     * A blank remote version never counts as newer; a blank current version always makes a
     * non-blank remote newer.
     */
    public boolean isRemoteNewer(String currentVersion, String remoteVersion)
    {
        if (remoteVersion == null || remoteVersion.trim().isEmpty())
        {
            return false;
        }

        if (currentVersion == null || currentVersion.trim().isEmpty())
        {
            return true;
        }

        return compare(remoteVersion, currentVersion) > 0;
    }

    private VersionParts parse(String version)
    {
        String normalized = version.trim();
        // Splits only at the first hyphen, so "1.2.3-RC-1" gives numbers 1, 2, 3 and qualifier
        // "rc-1".
        String[] qualifierSplit = normalized.split("-", 2);
        String numericPart = qualifierSplit[0];
        String qualifier = qualifierSplit.length > 1 ? qualifierSplit[1].toLowerCase(Locale.ENGLISH) : null;

        String[] numericTokens = numericPart.split("\\.");
        List<Integer> numbers = new ArrayList<>();
        for (String token : numericTokens)
        {
            numbers.add(parseNumber(token));
        }

        return new VersionParts(numbers, qualifier);
    }

    /**
     * Keeps only the digits, so "3a" is 3. A token with no digits, or digits too large for an int,
     * counts as 0.
     */
    private int parseNumber(String token)
    {
        String digitsOnly = token.replaceAll("[^0-9]", "");
        if (digitsOnly.isEmpty())
        {
            return 0;
        }

        try
        {
            return Integer.parseInt(digitsOnly);
        }
        catch (NumberFormatException exception)
        {
            return 0;
        }
    }

    /**
     * Matches by prefix, so "beta2" and "beta.1" both rank 1; an unknown qualifier ranks 3, above
     * rc but still below an unqualified release.
     */
    private int rankQualifier(String qualifier)
    {
        if (qualifier.startsWith("alpha"))
        {
            return 0;
        }

        if (qualifier.startsWith("beta"))
        {
            return 1;
        }

        if (qualifier.startsWith("rc"))
        {
            return 2;
        }

        return 3;
    }

    private static final class VersionParts
    {
        private final List<Integer> numbers;
        private final String qualifier;

        private VersionParts(List<Integer> numbers, String qualifier)
        {
            this.numbers = numbers;
            this.qualifier = qualifier;
        }
    }
}
