/*
 * Null-tolerant string helpers. isEmpty treats null and "" alike but does not trim, so " " is not
 * empty.
 */
package com.calsator.libs.e;

/**
 * 字符串
 */
public class StringUtils {

    /**
     * null 转 ""
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * 是否为空
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
