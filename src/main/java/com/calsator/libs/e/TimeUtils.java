/*
 * Formats a string holding a count of seconds as minutes and seconds.
 */
package com.calsator.libs.e;

import java.util.Locale;

/**
 * 时长格式化
 */
public class TimeUtils {

    /**
     * 秒数转 "mm:ss"，不是整数时为 "00:00"
     */
    public static String formatDuration(String seconds) {
        int total = 0;
        try {
            // Surrounding spaces are trimmed. "125" gives 02:05, while "12.5", null or "" is
            // logged and gives 00:00. Minutes are not capped, so 6000 gives 100:00.
            total = Integer.parseInt(StringUtils.nullToEmpty(seconds).trim());
        } catch (NumberFormatException e) {
            a_2.a("TimeUtils", "videoDuration=" + seconds);
        }
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }
}
