package com.calsator.libs.e;

/**
 * 字符串
 */
public class q {

    /**
     * null 转 ""
     */
    public static String c(String s) {
        return s == null ? "" : s;
    }

    /**
     * 是否为空
     */
    public static boolean d(String s) {
        return s == null || s.length() == 0;
    }
}
