/*
 * Orders dotted version strings segment by segment; as with compareTo, only the sign of the result
 * matters.
 */
package com.vallavan.lib.leto.utils;

import java.math.BigInteger;

public class VersionUtil {
    /**
     * 按段比较版本号，数字段按数值比较（9 < 10），缺的段当作 0
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            // All-digit segments compare by value, so "1.9" against "1.10" compares 9 with 10 and
            // comes out negative, and "1.01" equals "1.1"; any other segment compares as a plain
            // string.
            int result = part1.matches("\\d+") && part2.matches("\\d+")
                    ? new BigInteger(part1).compareTo(new BigInteger(part2))
                    : part1.compareTo(part2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
