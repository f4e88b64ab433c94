// Stand-in for the platform that hosts this bundle: string helpers.
package com.dallera.util;

public class StrUtil {

    /** True for null or blank. */
    public static boolean isNull(String str) {
        return str == null || str.trim().isEmpty();
    }
}
